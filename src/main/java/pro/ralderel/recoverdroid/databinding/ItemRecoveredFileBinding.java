/*
 * Gives typed access to the four child views of the item_recovered_file layout, a checkbox and
 * three text views under a MaterialCardView root. Both inflate overloads build the view tree and
 * then call bind, which looks up each id and passes the views to the private constructor only when
 * all four exist.
 */
package pro.ralderel.recoverdroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import pro.ralderel.recoverdroid.R;

public final class ItemRecoveredFileBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;
    @NonNull
    public final CheckBox checkSelected;
    @NonNull
    public final TextView textCategory;
    @NonNull
    public final TextView textDetail;
    @NonNull
    public final TextView textName;

    /**
     * Reached only through bind, so all four views are non-null.
     */
    private ItemRecoveredFileBinding(@NonNull MaterialCardView rootView, @NonNull CheckBox checkSelected,
            @NonNull TextView textCategory,
            @NonNull TextView textDetail,
            @NonNull TextView textName) {
        this.rootView = rootView;
        this.checkSelected = checkSelected;
        this.textCategory = textCategory;
        this.textDetail = textDetail;
        this.textName = textName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRecoveredFileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRecoveredFileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated unattached so that the card itself is returned for bind to cast; parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_recovered_file, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a MaterialCardView with the four ids beneath it; otherwise the result is a
     * ClassCastException, or a NullPointerException naming the missing id.
     */
    @NonNull
    public static ItemRecoveredFileBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is set before each lookup, so a break leaves it at the first missing view. If only
        // textDetail is absent, checkSelected and textCategory are found first and the exception
        // names the textDetail id.
        missingId: {
            id = R.id.checkSelected;
            CheckBox checkSelected = ViewBindings.findChildViewById(rootView, id);
            if (checkSelected == null) {
                break missingId;
            }

            id = R.id.textCategory;
            TextView textCategory = ViewBindings.findChildViewById(rootView, id);
            if (textCategory == null) {
                break missingId;
            }

            id = R.id.textDetail;
            TextView textDetail = ViewBindings.findChildViewById(rootView, id);
            if (textDetail == null) {
                break missingId;
            }

            id = R.id.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break missingId;
            }

            return new ItemRecoveredFileBinding((MaterialCardView) rootView, checkSelected, textCategory,
                    textDetail, textName);
        }
        // getResourceName turns the numeric id into its full resource name, so the message
        // identifies the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
