/*
 * Shows a list of image files in a RecyclerView, each loaded through Glide with center-crop and a
 * placeholder used both while loading and on error. The adapter keeps the caller's mutable list
 * and an edit flag. updateImages replaces the list's contents in place and setEditMode flips the
 * flag; both call notifyDataSetChanged, so every visible item is bound again and picks up the new
 * state. Delete and image taps pass the item's index, captured when it was bound, to the optional
 * callbacks.
 */
package com.example.shakeflashlight

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

/**
 * ImageCarouselAdapter - 图片轮播适配器
 * 支持查看模式(点击图片回调)和管理模式(显示删除按钮)
 */
class ImageCarouselAdapter(
    private val imageFiles: MutableList<File>,
    private var isEditMode: Boolean = false,
    private val onDeleteClick: ((Int) -> Unit)? = null,  // 编辑模式下的删除回调
    private val onImageClick: ((Int) -> Unit)? = null    // 点击图片回调
) : RecyclerView.Adapter<ImageCarouselAdapter.CarouselViewHolder>() {

    inner class CarouselViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageCarousel)
        private val deleteButton: ImageView = itemView.findViewById(R.id.buttonDelete)
        
        /**
         * position is stored in the click lambdas when the item is bound, so a later tap reports
         * the index from that bind, not one looked up again.
         */
        fun bind(file: File, editMode: Boolean, position: Int) {
            Glide.with(itemView.context)
                .load(file)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(imageView)
            
            // Visibility is set on every bind because holders are recycled, and a reused view
            // would otherwise keep the state from the item it last showed.
            deleteButton.visibility = if (editMode) View.VISIBLE else View.GONE
            
            // 删除按钮点击
            deleteButton.setOnClickListener {
                // A null callback makes the tap do nothing.
                onDeleteClick?.invoke(position)
            }
            
            // 图片点击
            imageView.setOnClickListener {
                onImageClick?.invoke(position)
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_carousel_image, parent, false)
        return CarouselViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        holder.bind(imageFiles[position], isEditMode, position)
    }
    
    override fun getItemCount(): Int = imageFiles.size
    
    fun updateImages(newFiles: List<File>) {
        // This changes the list passed to the constructor in place, so any other holder of that
        // list reference sees the new contents too.
        imageFiles.clear()
        imageFiles.addAll(newFiles)
        notifyDataSetChanged()
    }
    
    /**
     * 设置编辑模式，控制删除按钮显示
     */
    fun setEditMode(edit: Boolean) {
        this.isEditMode = edit
        notifyDataSetChanged()
    }
}
