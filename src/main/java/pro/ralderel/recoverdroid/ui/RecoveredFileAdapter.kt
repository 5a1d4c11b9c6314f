/*
 * Shows a list of RecoveredFile entries, each with a checkbox whose state is kept on the item
 * itself. Every selection change, single or bulk, calls onSelectionChanged so the owner can
 * recount. submitItems replaces the whole list and redraws every row.
 */
package pro.ralderel.recoverdroid.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import pro.ralderel.recoverdroid.databinding.ItemRecoveredFileBinding
import pro.ralderel.recoverdroid.model.RecoveredFile

class RecoveredFileAdapter(
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<RecoveredFileAdapter.FileViewHolder>() {

    private var items: List<RecoveredFile> = emptyList()

    fun submitItems(newItems: List<RecoveredFile>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Does nothing on an empty list, so no callback fires. Otherwise it marks each item, redraws
     * them all and calls the callback once.
     */
    fun setAllVisibleSelected(selected: Boolean) {
        if (items.isEmpty()) {
            return
        }
        items.forEach { item ->
            item.isSelected = selected
        }
        notifyItemRangeChanged(0, items.size)
        onSelectionChanged()
    }

    fun visibleCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val binding = ItemRecoveredFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class FileViewHolder(
        private val binding: ItemRecoveredFileBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: RecoveredFile) {
            binding.textName.text = item.displayName
            // Any failure or missing parent yields "", so only the detail shows. For example,
            // "/sdcard/DCIM/a.jpg" adds "/sdcard/DCIM" on a second line.
            val parent = try {
                File(item.sourcePath).parent ?: ""
            } catch (_: Exception) {
                ""
            }
            binding.textDetail.text = if (parent.isBlank()) item.detail else item.detail + "\n" + parent
            binding.textCategory.text = item.category

            // A recycled holder still has the previous item's listener, so setting isChecked first
            // would change that item and fire the callback.
            binding.checkSelected.setOnCheckedChangeListener(null)
            binding.checkSelected.isChecked = item.isSelected
            binding.checkSelected.setOnCheckedChangeListener { _, checked ->
                item.isSelected = checked
                onSelectionChanged()
            }

            // A tap on the row toggles the box, and the listener above updates the item.
            binding.root.setOnClickListener {
                binding.checkSelected.isChecked = !binding.checkSelected.isChecked
            }
        }
    }
}
