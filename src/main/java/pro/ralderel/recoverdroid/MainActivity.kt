package pro.ralderel.recoverdroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pro.ralderel.recoverdroid.databinding.ActivityMainBinding
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.ScanEvent
import pro.ralderel.recoverdroid.service.FileClassifier
import pro.ralderel.recoverdroid.service.RecoveryManager
import pro.ralderel.recoverdroid.service.RootDeepScanner
import pro.ralderel.recoverdroid.service.RootService
import pro.ralderel.recoverdroid.service.StorageScanner
import pro.ralderel.recoverdroid.service.UploadManager
import pro.ralderel.recoverdroid.service.UploadQueueStore
import pro.ralderel.recoverdroid.service.UploadState
import pro.ralderel.recoverdroid.service.UploadStatus
import pro.ralderel.recoverdroid.service.WhatsAppSentForensicScanner
import pro.ralderel.recoverdroid.ui.RecoveredFileAdapter

class MainActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var recovery: RecoveryManager
    internal val allResults = mutableListOf<RecoveredFile>()
    private lateinit var scanner: StorageScanner
    private lateinit var rootService: RootService
    private lateinit var uploadStore: UploadQueueStore
    private lateinit var uploader: UploadManager
    private lateinit var adapter: RecoveredFileAdapter
    private val scope = MainScope()
    private var scanJob: Job? = null
    private var uploadJob: Job? = null
    private var rootAvailable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.subtitle = getString(R.string.app_subtitle)

        scanner = StorageScanner(this)
        rootService = RootService(this)
        recovery = RecoveryManager(rootService)
        uploadStore = UploadQueueStore(this)
        uploader = UploadManager(uploadStore, recovery, getString(R.string.upload_url), cacheDir)
        adapter = RecoveredFileAdapter { updateSelectedCount() }
        binding.recyclerResults.layoutManager = LinearLayoutManager(this)
        binding.recyclerResults.adapter = adapter
        binding.textRecoveryFolder.text = "Carpeta de recuperación: ${recovery.getRecoveryDirectory().absolutePath}"

        binding.spinnerFilter.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(ALL) + FileClassifier.categories)
        binding.spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = applyFilter()
            override fun onNothingSelected(parent: AdapterView<*>?) = applyFilter()
        }
        binding.editSearch.doAfterTextChanged { applyFilter() }
        binding.buttonGrant.setOnClickListener { requestStorageAccess() }
        binding.buttonScan.setOnClickListener { startScan() }
        binding.buttonStop.setOnClickListener {
            scanJob?.cancel()
            uploadJob?.takeIf { it.isActive }?.let { upload ->
                scope.launch {
                    upload.cancelAndJoin()
                    uploadStore.markPaused("Subida pausada")
                    showUploadState(uploadStore.getState())
                }
            }
        }
        binding.buttonSelectAll.setOnClickListener { adapter.setAllVisibleSelected(true) }
        binding.buttonDeselectAll.setOnClickListener { adapter.setAllVisibleSelected(false) }
        binding.buttonRecover.setOnClickListener {
            withSelection { selected ->
                setBusy(true, false)
                scope.launch { performLocalRecovery(selected) }
            }
        }
        binding.buttonUpload.setOnClickListener {
            withSelection { selected ->
                uploadStore.createQueue(selected)
                startUpload()
            }
        }
        applyFilter()

        binding.textRoot.text = "ROOT: comprobando…"
        scope.launch {
            rootAvailable = withContext(Dispatchers.IO) { rootService.isRootAvailable() }
            binding.textRoot.text = if (rootAvailable) "ROOT disponible: se ofrecerá el escaneo privado" else "ROOT no disponible"
        }
        // An upload that was running, or waiting for the network, goes on from where it stood.
        if (uploadStore.getState().isActive) startUpload()
    }

    override fun onResume() {
        super.onResume()
        binding.textPermission.text = if (hasStorageAccess()) "Acceso al almacenamiento concedido" else "Sin acceso al almacenamiento"
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun hasStorageAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
        else checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    private fun withSelection(action: (List<RecoveredFile>) -> Unit) {
        val selected = allResults.filter { it.isSelected }
        if (selected.isEmpty()) binding.textStatus.text = "No hay archivos seleccionados." else action(selected)
    }

    private fun startScan() {
        val deepCarve = binding.switchDeepCarve.isChecked
        allResults.clear()
        applyFilter()
        setBusy(true, true)
        scanJob = scope.launch {
            try {
                scanner.scanSharedStorage(deepCarve, binding.switchIncludeExisting.isChecked)
                    .flowOn(Dispatchers.IO)
                    .collect(ScanEventCollector(this@MainActivity))
                if (deepCarve) collectFiles(WhatsAppSentForensicScanner(this@MainActivity).scan())
                if (rootAvailable && confirmRootScan()) collectFiles(RootDeepScanner(this@MainActivity, rootService).scan())
                binding.progressBar.progress = 100
                binding.textStatus.text = getString(R.string.scan_complete, formatNumber(allResults.size))
            } catch (e: CancellationException) {
                binding.textStatus.text = "Escaneo detenido: ${formatNumber(allResults.size)} resultados encontrados."
            } finally {
                applyFilter()
                setBusy(false, false)
            }
        }
    }

    private suspend fun collectFiles(events: Flow<ScanEvent>) {
        events.flowOn(Dispatchers.IO)
            .onEach { if (it is ScanEvent.Progress) updateProgress(it) }
            .filterIsInstance<ScanEvent.Item>()
            .map { it.file }
            .collect(RecoveredFileCollector(this))
    }

    private suspend fun confirmRootScan(): Boolean = suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Escaneo ROOT")
            .setMessage("¿Analizar los datos privados de las apps mediante ROOT? Puede tardar y no garantiza la recuperación.")
            .setPositiveButton("Analizar", ConfirmRootScanPositiveListener(continuation))
            .setNegativeButton("Omitir", ConfirmRootScanNegativeListener(continuation))
            .setOnCancelListener(ConfirmRootScanCancelListener(continuation))
            .show()
        continuation.invokeOnCancellation(ConfirmRootScanDismiss(dialog))
    }

    private fun startUpload() {
        setBusy(true, true)
        uploadJob = scope.launch {
            try {
                uploader.run { state -> withContext(Dispatchers.Main) { showUploadState(state) } }
            } finally {
                showUploadState(uploadStore.getState())
                setBusy(false, false)
            }
        }
    }

    private fun showUploadState(state: UploadState) {
        binding.textStatus.text = buildString {
            append("Subida ${uploadStatusLabel(state.status)}: ${state.uploaded} de ${state.total} subidos")
            if (state.failed > 0) append(", ${state.failed} omitidos")
            if (state.currentName.isNotEmpty()) append(" · ${state.currentName}")
            if (state.lastError.isNotEmpty()) append(" · ${state.lastError}")
        }
    }

    private fun uploadStatusLabel(status: UploadStatus): String = when (status) {
        UploadStatus.NONE -> "sin iniciar"
        UploadStatus.QUEUED -> "en cola"
        UploadStatus.RUNNING -> "en curso"
        UploadStatus.WAITING_NETWORK -> "esperando la red"
        UploadStatus.PAUSED -> "pausada"
        UploadStatus.COMPLETED -> "terminada"
        UploadStatus.ERROR -> "con error"
    }

    internal fun applyFilter() {
        val category = binding.spinnerFilter.selectedItem as? String ?: ALL
        val query = binding.editSearch.text?.toString().orEmpty().trim()
        val visible = allResults.filter {
            (category == ALL || it.category == category) &&
                (it.displayName.contains(query, ignoreCase = true) || it.sourcePath.contains(query, ignoreCase = true))
        }
        adapter.submitItems(visible)
        binding.textCount.text = "${formatNumber(visible.size)} de ${formatNumber(allResults.size)} resultados"
        updateSelectedCount()
    }

    private fun updateSelectedCount() {
        binding.textSelectedCount.text = "${formatNumber(allResults.count { it.isSelected })} seleccionados"
    }

    internal fun updateProgress(progress: ScanEvent.Progress) {
        binding.progressBar.isIndeterminate = progress.fraction == null
        progress.fraction?.let { binding.progressBar.progress = (it * 100).toInt() }
        binding.textStatus.text = if (progress.currentPath.isEmpty()) progress.phase else "${progress.phase}\n${progress.currentPath}"
        binding.textCount.text = "${formatNumber(progress.filesExamined)} archivos examinados · ${formatNumber(progress.candidatesFound)} resultados"
    }

    internal fun formatNumber(value: Number): String = String.format(Locale.getDefault(), "%,d", value.toLong())

    internal fun setBusy(busy: Boolean, stoppable: Boolean) {
        listOf(binding.buttonScan, binding.buttonRecover, binding.buttonUpload, binding.buttonGrant, binding.switchDeepCarve, binding.switchIncludeExisting)
            .forEach { it.isEnabled = !busy }
        binding.buttonStop.isEnabled = stoppable
        if (!busy) binding.progressBar.isIndeterminate = false
    }

    private companion object {
        const val ALL = "Todos"
    }
}
