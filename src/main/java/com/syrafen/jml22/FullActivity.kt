/*
 * Shows one image full screen: the caller passes a file path in the "bitmap_path" extra, that file
 * is decoded into the image view, and the back view closes the screen.
 */
package com.syrafen.jml22

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class FullActivity : AppCompatActivity() {
    var imageView: ImageView? = null
    var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.full_activity)
        val filePath = intent.getStringExtra("bitmap_path")
        imageView = findViewById(R.id.image_full)
        back = findViewById(R.id.back)
        back?.setOnClickListener {
            finish()
        }
        // Without the extra, the image view keeps its layout content. If the file cannot be
        // decoded, decodeFile returns null and the view is left empty.
        if (filePath != null) {
            // 解码 Bitmap
            val bitmap = BitmapFactory.decodeFile(filePath)
            // 设置到 ImageView
            imageView?.setImageBitmap(bitmap)
        }
    }
}
