#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): takes the aars copied to target/aars apart, makes
their resources readable by Debian's aapt 1, compiles every resource with aapt into
target/resources.ap_, writes the libraries' R sources and Robolectric's test config.

Usage: android_resources.py PROJECT_DIR TARGET_DIR"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'pro.ralderel.recoverdroid'

project, target = sys.argv[1], sys.argv[2]
gen = os.path.join(target, 'generated-sources', 'aapt')
unpacked = os.path.join(target, 'aar-unpacked')
for d in (gen, unpacked):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def extract_classes(aar, classes_dir):
    """Puts the classes of the aar (classes.jar and libs/*.jar) into classes_dir."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = z.extract(name, os.path.join(unpacked, 'jars', os.path.basename(aar)))
                with zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                            classes.extract(entry, classes_dir)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', fix_styleable, text, flags=re.S)
    return text


def fix_styleable(match):
    seen = set()

    def attr(m):
        element = m.group(0)
        name = re.search(r'name="([^"]+)"', element).group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            element = re.sub(r'\s+format="[^"]*"', '', element)
        return element
    return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*>.*?</attr>', attr, match.group(0), flags=re.S)


def fix_res(src, dst, macros):
    for folder in os.listdir(src):
        level = re.search(r'-v(\d+)$', folder)
        if level and int(level.group(1)) >= 31:
            continue
        for path in glob.glob(os.path.join(src, folder, '*')):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            if folder.startswith('values'):
                text = fix_values(text)
            elif folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


res_dirs, packages = [], []
for kind, classes_dir in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(os.path.join(target, 'aars', kind, '*.aar'))):
        extract_classes(aar, os.path.join(target, classes_dir))
        if kind != 'main':
            continue
        lib = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(lib)
        manifest = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(lib, 'res')):
            res_dirs.append(os.path.join(lib, 'res'))

macros = {}
for res in res_dirs:
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                      open(path, encoding='utf-8').read()):
            macros[name] = value.strip()

fixed_dirs = []
for res in res_dirs:
    fixed = os.path.join(os.path.dirname(res), 'res-aapt1')
    fix_res(res, fixed, macros)
    fixed_dirs.append(fixed)

apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(project, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(project, 'src', 'main', 'res')]
for fixed in fixed_dirs:
    command += ['-S', fixed]
command += ['-I', FRAMEWORK, '-F', apk, '-J', gen, '--extra-packages', ':'.join(packages)]
subprocess.run(command, check=True)

# The app's own R class is the committed src/main/java/pro/ralderel/recoverdroid/R.java.
os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
for r_java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
    text = open(r_java, encoding='utf-8').read()
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\w+);)',
                  r'\1\n        public static final int ColorStateListItem_android_lStar = \2;', text)
    open(r_java, 'w', encoding='utf-8').write(text)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as out:
    out.write('android_resource_apk=%s\n' % os.path.abspath(apk))
    out.write('android_merged_manifest=%s\n' % os.path.abspath(
        os.path.join(project, 'src', 'main', 'AndroidManifest.xml')))
    out.write('android_custom_package=%s\n' % APP_PACKAGE)
