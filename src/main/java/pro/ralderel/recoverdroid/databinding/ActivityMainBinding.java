/*
 * Wraps the activity_main layout so callers reach its nineteen child views through typed final
 * fields instead of repeated findViewById calls. A caller either inflates the layout through one
 * of the inflate overloads, which both end in bind, or passes an already inflated view straight to
 * bind. bind looks up every required id beneath the root, and the private constructor runs only
 * once all of them are found, so every public field of a returned instance is non-null. getRoot
 * returns the LinearLayout at the top of the layout, for setContentView or for adding to a
 * container.
 */
package pro.ralderel.recoverdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import pro.ralderel.recoverdroid.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top-level view of the layout, kept private and exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    /**
     * Each public field refers to a view found under rootView by the R.id entry of the same name;
     * the fields are final and set once by the constructor, so an instance keeps pointing at the
     * one view tree it was built from.
     */
    @NonNull
    public final Button buttonDeselectAll;
    @NonNull
    public final Button buttonGrant;
    @NonNull
    public final Button buttonRecover;
    @NonNull
    public final Button buttonScan;
    @NonNull
    public final Button buttonSelectAll;
    @NonNull
    public final Button buttonStop;
    @NonNull
    public final Button buttonUpload;
    @NonNull
    public final TextInputEditText editSearch;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RecyclerView recyclerResults;
    @NonNull
    public final Spinner spinnerFilter;
    @NonNull
    public final MaterialSwitch switchDeepCarve;
    @NonNull
    public final MaterialSwitch switchIncludeExisting;
    @NonNull
    public final TextView textCount;
    @NonNull
    public final TextView textPermission;
    @NonNull
    public final TextView textRecoveryFolder;
    @NonNull
    public final TextView textRoot;
    @NonNull
    public final TextView textSelectedCount;
    @NonNull
    public final TextView textStatus;

    /**
     * Private so that instances come only from bind, which has already checked that no argument is
     * null; it only stores references and does no lookup of its own.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
                @NonNull Button buttonDeselectAll,
                @NonNull Button buttonGrant,
                @NonNull Button buttonRecover,
                @NonNull Button buttonScan,
                @NonNull Button buttonSelectAll,
                @NonNull Button buttonStop,
                @NonNull Button buttonUpload,
                @NonNull TextInputEditText editSearch,
                @NonNull ProgressBar progressBar,
                @NonNull RecyclerView recyclerResults,
                @NonNull Spinner spinnerFilter,
                @NonNull MaterialSwitch switchDeepCarve,
                @NonNull MaterialSwitch switchIncludeExisting,
                @NonNull TextView textCount,
                @NonNull TextView textPermission,
                @NonNull TextView textRecoveryFolder,
                @NonNull TextView textRoot,
                @NonNull TextView textSelectedCount,
                @NonNull TextView textStatus) {
        this.rootView = rootView;
        this.buttonDeselectAll = buttonDeselectAll;
        this.buttonGrant = buttonGrant;
        this.buttonRecover = buttonRecover;
        this.buttonScan = buttonScan;
        this.buttonSelectAll = buttonSelectAll;
        this.buttonStop = buttonStop;
        this.buttonUpload = buttonUpload;
        this.editSearch = editSearch;
        this.progressBar = progressBar;
        this.recyclerResults = recyclerResults;
        this.spinnerFilter = spinnerFilter;
        this.switchDeepCarve = switchDeepCarve;
        this.switchIncludeExisting = switchIncludeExisting;
        this.textCount = textCount;
        this.textPermission = textPermission;
        this.textRecoveryFolder = textRecoveryFolder;
        this.textRoot = textRoot;
        this.textSelectedCount = textSelectedCount;
        this.textStatus = textStatus;
    }

    /**
     * Returns LinearLayout rather than View, so callers need no cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Overload with no parent, so the inflated root is not attached anywhere and the caller must
     * add it, for example through setContentView.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the inflated view is passed to
     * parent.addView.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false makes LayoutInflater return the layout's own root rather than the parent,
        // which bind needs for its cast, while a non-null parent still supplies the layout
        // parameters for that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves each required child view by id and fails on the first one missing; rootView must be
     * the top LinearLayout of activity_main, or the cast before the constructor throws
     * ClassCastException.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup assigns id before searching, so a break leaves id holding the first id not
        // found and the code after the block reports exactly that view. For example, if
        // buttonDeselectAll is found but buttonGrant is absent, the block exits with id equal to
        // R.id.buttonGrant and no later lookups run. The order of the lookups therefore decides
        // which view is named when several are missing.
        missingId: {
            id = R.id.buttonDeselectAll;
            Button buttonDeselectAll = ViewBindings.findChildViewById(rootView, id);
            if (buttonDeselectAll == null) {
                break missingId;
            }

            id = R.id.buttonGrant;
            Button buttonGrant = ViewBindings.findChildViewById(rootView, id);
            if (buttonGrant == null) {
                break missingId;
            }

            id = R.id.buttonRecover;
            Button buttonRecover = ViewBindings.findChildViewById(rootView, id);
            if (buttonRecover == null) {
                break missingId;
            }

            id = R.id.buttonScan;
            Button buttonScan = ViewBindings.findChildViewById(rootView, id);
            if (buttonScan == null) {
                break missingId;
            }

            id = R.id.buttonSelectAll;
            Button buttonSelectAll = ViewBindings.findChildViewById(rootView, id);
            if (buttonSelectAll == null) {
                break missingId;
            }

            id = R.id.buttonStop;
            Button buttonStop = ViewBindings.findChildViewById(rootView, id);
            if (buttonStop == null) {
                break missingId;
            }

            id = R.id.buttonUpload;
            Button buttonUpload = ViewBindings.findChildViewById(rootView, id);
            if (buttonUpload == null) {
                break missingId;
            }

            id = R.id.editSearch;
            TextInputEditText editSearch = ViewBindings.findChildViewById(rootView, id);
            if (editSearch == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.recyclerResults;
            RecyclerView recyclerResults = ViewBindings.findChildViewById(rootView, id);
            if (recyclerResults == null) {
                break missingId;
            }

            id = R.id.spinnerFilter;
            Spinner spinnerFilter = ViewBindings.findChildViewById(rootView, id);
            if (spinnerFilter == null) {
                break missingId;
            }

            id = R.id.switchDeepCarve;
            MaterialSwitch switchDeepCarve = ViewBindings.findChildViewById(rootView, id);
            if (switchDeepCarve == null) {
                break missingId;
            }

            id = R.id.switchIncludeExisting;
            MaterialSwitch switchIncludeExisting = ViewBindings.findChildViewById(rootView, id);
            if (switchIncludeExisting == null) {
                break missingId;
            }

            id = R.id.textCount;
            TextView textCount = ViewBindings.findChildViewById(rootView, id);
            if (textCount == null) {
                break missingId;
            }

            id = R.id.textPermission;
            TextView textPermission = ViewBindings.findChildViewById(rootView, id);
            if (textPermission == null) {
                break missingId;
            }

            id = R.id.textRecoveryFolder;
            TextView textRecoveryFolder = ViewBindings.findChildViewById(rootView, id);
            if (textRecoveryFolder == null) {
                break missingId;
            }

            id = R.id.textRoot;
            TextView textRoot = ViewBindings.findChildViewById(rootView, id);
            if (textRoot == null) {
                break missingId;
            }

            id = R.id.textSelectedCount;
            TextView textSelectedCount = ViewBindings.findChildViewById(rootView, id);
            if (textSelectedCount == null) {
                break missingId;
            }

            id = R.id.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break missingId;
            }

            // Reached only when all nineteen lookups succeeded, so every constructor argument is
            // non-null as its annotation requires.
            return new ActivityMainBinding((LinearLayout) rootView, buttonDeselectAll, buttonGrant,
                    buttonRecover, buttonScan, buttonSelectAll, buttonStop, buttonUpload, editSearch,
                    progressBar, recyclerResults, spinnerFilter, switchDeepCarve, switchIncludeExisting,
                    textCount, textPermission, textRecoveryFolder, textRoot, textSelectedCount,
                    textStatus);
        }
        // The resource name includes package and type, for example
        // "pro.ralderel.recoverdroid:id/buttonScan". This makes the failing view clear
        // without knowing its numeric id.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view surfaces here as an exception during bind rather than as a null field
        // found later, so a layout that no longer matches this class fails as soon as it is bound.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
