/*
 * Shows installed apps as rows with their icon, label, package name and tick box, narrowed by a
 * search query. setData stores the full list in items and shows all of it. The Filter builds
 * shownItems from items. Ticks are stored on the ItemModel objects themselves, so a tick survives
 * filtering, and getSelectedList reads the whole list, hidden rows included.
 */
package com.obravik.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.obravik.app.databinding.ItemAppBinding
import com.obravik.model.ItemModel

class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>(), Filterable {

    class ViewHolder(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * A copy of the caller's list, so later changes to that list don't reach the adapter.
     */
    private var items: List<ItemModel> = emptyList()
    private var shownItems: List<ItemModel> = emptyList()

    fun setData(appList: List<ItemModel>) {
        items = ArrayList(appList)
        shownItems = items
        notifyDataSetChanged()
    }

    /** The package names of the ticked apps. */
    fun getSelectedList(): List<String> = items.filter { it.isSelected }.map { it.packageName }

    override fun getItemCount() = shownItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shownItems[position]
        holder.binding.apply {
            icon.setImageDrawable(item.applicationInfo.loadIcon(root.context.packageManager))
            name.text = item.name
            packageName.text = item.packageName
            // The listener is cleared before isChecked is set. Otherwise the recycled view's old
            // listener would write this item's state into the item it showed before.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = item.isSelected
            checkBox.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
        }
    }

    /** Keeps the apps whose name or package name holds the query, ignoring case. */
    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query counts as empty, which every string contains, so all items come back.
            // Matching ignores case, so "SECRET" matches the label Secret.
            values = items.filter { it.name.contains(query ?: "", true) || it.packageName.contains(query ?: "", true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) {
            shownItems = results.values as List<ItemModel>
            notifyDataSetChanged()
        }
    }
}
