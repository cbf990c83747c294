/*
 * Stores carousel images under a directory in the app's private files dir and keeps their order as
 * a list of file names in PrefsHelper.carouselImages. One instance is shared, created under
 * double-checked locking with the application context. saveImage decodes a picked URI twice, first
 * for its size and then subsampled, shrinks it to fit IMAGE_MAX_SIZE, writes a JPEG and appends
 * the name. downloadAndSaveImage checks the fetched bytes and writes them unchanged, but does not
 * record the name. deleteImage and clearAllImages remove both files and names, while getAllImages
 * turns names into files and skips any that are missing.
 */
package com.example.shakeflashlight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID

/**
 * ImageManager - 图片管理工具
 * 负责保存、删除、加载轮播图片
 */
class ImageManager private constructor(context: Context) {
    
    companion object {
        @Volatile
        private var instance: ImageManager? = null
        
        fun getInstance(context: Context): ImageManager {
            return instance ?: synchronized(this) {
                // Using the application context means the shared instance does not keep an
                // Activity alive.
                instance ?: ImageManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val imageDir = File(context.filesDir, Constants.IMAGE_DIR_NAME)
    
    init {
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
    }
    
    /**
     * Property initializers and init blocks run in the order they are declared, so the directory
     * exists before prefs is set up.
     */
    private val prefs = PrefsHelper.getInstance(context)
    
    /**
     * 保存图片到内部存储
     * @param uri 图片URI
     * @param context Context
     * @return 保存的文件名，失败返回null
     */
    fun saveImage(uri: Uri, context: Context): String? {
        return try {
            val fileName = "img_${UUID.randomUUID()}.jpg"
            val file = File(imageDir, fileName)
            
            // 先读取图片原始尺寸
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            
            // This also catches the case where openInputStream returned null, since the size
            // fields are then never set to positive values.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                AppLogger.e("ImageManager", "无法解析图片尺寸")
                return null
            }
            
            // 计算采样率以减少内存占用（目标1080px）
            val targetSize = Constants.IMAGE_MAX_SIZE
            val sampleOptions = BitmapFactory.Options().apply {
                // Example with a target of 1080: a 4000x3000 source gives inSampleSize 2, so it
                // decodes at 2000x1500.
                inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, targetSize, targetSize)
                inPreferredConfig = Bitmap.Config.RGB_565 // 内存占用减半
            }
            
            // 解码图片
            val originalBitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, sampleOptions)
            } ?: return null
            
            // 缩放图片到1080px以内
            val scaledBitmap = if (originalBitmap.width > targetSize || originalBitmap.height > targetSize) {
                // The smaller ratio makes both sides fit. For 2000x1500, min(0.54, 0.72) = 0.54
                // gives 1080x810.
                val ratio = minOf(targetSize.toFloat() / originalBitmap.width, targetSize.toFloat() / originalBitmap.height)
                val newWidth = (originalBitmap.width * ratio).toInt()
                val newHeight = (originalBitmap.height * ratio).toInt()
                val scaled = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
                // createScaledBitmap can return the same instance, and recycling it then would
                // destroy the bitmap about to be saved.
                if (scaled != originalBitmap) originalBitmap.recycle()
                scaled
            } else {
                originalBitmap
            }
            
            // 保存为JPEG格式，质量80%
            file.outputStream().use { out ->
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, Constants.IMAGE_COMPRESS_QUALITY, out)
            }
            
            // 记录保存后的尺寸后释放bitmap
            val savedWidth = scaledBitmap.width
            val savedHeight = scaledBitmap.height
            scaledBitmap.recycle()
            
            // 更新列表
            val currentList = prefs.carouselImages.toMutableList()
            currentList.add(fileName)
            prefs.carouselImages = currentList
            
            AppLogger.i("ImageManager", "保存图片成功: $fileName, 尺寸=${savedWidth}x${savedHeight}")
            fileName
        } catch (e: Exception) {
            AppLogger.e("ImageManager", "保存图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 计算采样率
     */
    private fun calculateInSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        // The result is always a power of two. It doubles while both half-dimensions, divided by
        // it, stay at or above the required size, so the decoded image never falls below the
        // request. For 4000x3000 with 1080: the halves are 2000 and 1500, which gives 2, then
        // 1500/2=750 stops the loop.
        var inSampleSize = 1
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            val halfHeight = srcHeight / 2
            val halfWidth = srcWidth / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
    
    /**
     * 删除图片
     * @param fileName 要删除的图片文件名
     */
    fun deleteImage(fileName: String): Boolean {
        return try {
            val file = File(imageDir, fileName)
            // The name is removed even when the file is already gone. true means no exception was
            // thrown, not that a file was actually deleted.
            if (file.exists()) {
                file.delete()
            }
            
            // 从列表中移除
            val currentList = prefs.carouselImages.toMutableList()
            // Only the first matching name is removed.
            currentList.remove(fileName)
            prefs.carouselImages = currentList
            
            AppLogger.i("ImageManager", "删除图片成功: $fileName")
            true
        } catch (e: Exception) {
            AppLogger.e("ImageManager", "删除图片失败: ${e.message}")
            false
        }
    }
    
    /**
     * 获取所有图片文件
     */
    fun getAllImages(): List<File> {
        // The order follows the stored names. Missing files are left out of the result but stay in
        // prefs.
        return prefs.carouselImages.mapNotNull { fileName ->
            val file = File(imageDir, fileName)
            if (file.exists()) file else null
        }
    }
    
    /**
     * 获取图片文件
     */
    fun getImageFile(fileName: String): File? {
        val file = File(imageDir, fileName)
        return if (file.exists()) file else null
    }
    
    /**
     * 清空所有图片
     */
    fun clearAllImages() {
        try {
            // Every file in the directory is deleted, including downloaded ones whose names are
            // not in the list. listFiles returns null if the directory is missing.
            imageDir.listFiles()?.forEach { it.delete() }
            prefs.carouselImages = emptyList()
            AppLogger.i("ImageManager", "清空所有图片")
        } catch (e: Exception) {
            AppLogger.e("ImageManager", "清空图片失败: ${e.message}")
        }
    }
    
    /**
     * 下载并保存图片到本地，返回本地文件名。
     * @param url 图片地址
     * @return 下载成功返回本地文件名 "carousel_xxx.jpg"，失败返回 null
     */
    fun downloadAndSaveImage(url: String, context: Context): String? {
        return try {
            val bytes = ApiClient.downloadFile(url) ?: return null
            if (bytes.isEmpty()) {
                AppLogger.w("ImageManager", "下载图片内容为空，丢弃: $url")
                return null
            }
            // 验证是否为有效图片，避免保存 HTML 等非图片内容
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This is the same header-only check saveImage uses, run on the downloaded bytes in
            // memory.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                AppLogger.w("ImageManager", "下载内容非有效图片，丢弃: $url")
                return null
            }
            val fileName = "carousel_${UUID.randomUUID()}.jpg"
            val file = File(imageDir, fileName)
            // The bytes are written as they came, with no re-encoding or resizing, whatever their
            // format. The name is not added to carouselImages, so getAllImages will not return
            // this file until it is stored there.
            file.outputStream().use { it.write(bytes) }
            AppLogger.i("ImageManager", "下载保存图片成功: $fileName")
            fileName
        } catch (e: Exception) {
            AppLogger.e("ImageManager", "下载保存图片失败: ${e.message}")
            null
        }
    }
}
