/*
 * Runs a test screen for a serially attached camera: it opens a MySerialDexDelegate, reacts to its
 * callbacks, and records a verdict for each captured image as an Item3 row shown in a list. A
 * start tap asks the device for a serial number. onGetSNReceived either accepts it and requests a
 * photo, or asks the device to set one, after which onSetSNReceived taps start again so the read
 * repeats. onImageReceived shows the picture and the two verdict buttons, and each verdict tap
 * inserts a row and calls select to rebuild the list. isConnect comes from heartbeat and take
 * replies and gates the start button, while the loding overlay covers any pending device request.
 */
package com.syrafen.jml22

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.jml22.dataBase.AppDatabase
import com.syrafen.jml22.dataBase.Item3
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegates CoroutineScope to MainScope. The launch calls in takePhoto, getSN and setSN use this
 * scope and are cancelled in onDestroy, while database and file work runs in lifecycleScope
 * instead.
 */
class Home3Activity : AppCompatActivity(), CoroutineScope by MainScope(), MySerialDexDelegate.ImageCallback {
    var imageView: ImageView? = null
    var back: ImageView? = null
    var empty:  ConstraintLayout? = null
    var empty_layout: LinearLayout? = null
    var title_layout: LinearLayout? = null
    var progressBar: ProgressBar? = null
    var loding: ConstraintLayout? = null
    var full_screen:  TextView? = null
    /**
     * Holds the last non-null image from onImageReceived; the full_screen tap does nothing until
     * this is set.
     */
    var bitmapFull: Bitmap? = null
    var item_number: TextView? = null
    // Getter renamed so it does not clash with Activity.getTitle()
    @get:JvmName("getTitle_2")
    var title:  TextView? = null
    var db: AppDatabase?= null
    private var startButton: TextView? = null
    /**
     * Cleared on every start tap and set only when onGetSNReceived accepts a value; verdict rows
     * store "-" while it is null.
     */
    var currentSN:String? = null
    private var failed:TextView? = null
    private var pass:TextView? = null
    private var photo: LinearLayout? = null
    private var photoText: TextView? = null
    private var select_more: LinearLayout? = null
    /**
     * Written by onTakeReceived and onHeartReceived and false until the first reply, so a start
     * tap before any reply only opens the dialog.
     */
    private var isConnect: Boolean = false
    private lateinit var itemAdapter: ItemAdapter3
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned in connectPhoto, which initView runs first; every later use, onDestroy included,
     * depends on that assignment.
     */
    private lateinit var delegate:MySerialDexDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_home_4)
        // The "photo3" int serves as a running id counter for Item3 rows and survives restarts.
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        initView()
        select()
        startButton?.setOnClickListener {
            // Clearing here means a verdict given before the next accepted serial number is stored
            // with "-".
            currentSN = null
            if (isConnect){
                loding?.visibility = View.VISIBLE
                getSN()
            }else{
                showCustomDialog()
            }
        }
        failed?.setOnClickListener{
            val editor = sharedPreferences.edit()
            // Increments first and then uses the new value minus one as the row id. For example, a
            // stored 4 becomes 5 and the row gets id 4, so ids start at 0.
            editor.putInt("photo3", sharedPreferences.getInt("photo3", 0)+1)
            editor.apply()
            lifecycleScope.launch(Dispatchers.IO) {
                val newItem = Item3(
                    (sharedPreferences.getInt("photo3", 0) -1), "不合格",currentSN?:"-", getCurrentTimeString())
                db!!.itemDao3().insert3(newItem)
                // Called inside the same IO coroutine after insert3, so the reloaded list already
                // contains the new row.
                select()
            }
            // Hiding both buttons allows one verdict per image until onImageReceived shows them
            // again.
            failed?.visibility = View.GONE
            pass?.visibility = View.GONE
        }
        pass?.setOnClickListener{
            val editor = sharedPreferences.edit()
            editor.putInt("photo3", sharedPreferences.getInt("photo3", 0)+1)
            editor.apply()
            lifecycleScope.launch(Dispatchers.IO) {
                val newItem = Item3((sharedPreferences.getInt("photo3", 0) -1),"合格",currentSN?:"-", getCurrentTimeString())
                db!!.itemDao3().insert3(newItem)
                select()
            }
            failed?.visibility = View.GONE
            pass?.visibility = View.GONE
        }
        back?.setOnClickListener {
            finish()
        }
        select_more?.setOnClickListener{
            val intent = Intent(this,ItemActivity::class.java)
            startActivity(intent)
        }
        full_screen?.setOnClickListener{
            if(bitmapFull == null) return@setOnClickListener
            runOnUiThread {
                loding?.visibility = View.VISIBLE
            }
            loding?.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                // The file name is fixed, so each tap overwrites the previous image in the cache
                // directory.
                val file = File(cacheDir, "bitmap_image.png")
                try {
                    val outputStream = FileOutputStream(file)
                    try {
                        bitmapFull?.compress(Bitmap.CompressFormat.PNG, 50, outputStream)
                        outputStream.flush()
                    } finally {
                        outputStream.close()
                    }
                    // Starting the activity happens on Main after the file is closed, and
                    // FullActivity receives only the path, under "bitmap_path".
                    withContext(Dispatchers.Main) {
                        val intent = Intent(this@Home3Activity,FullActivity::class.java)
                        intent.putExtra("bitmap_path", file.absolutePath)
                        startActivity(intent)
                        loding?.visibility = View.GONE
                    }
                } catch (e: IOException) {
                    runOnUiThread {
                        loding?.visibility = View.GONE
                    }
                    e.printStackTrace()
                    Log.e("BitmapError","Error saving bitmap",e)
                }
            }
        }
        // Pads the root view by the system bar insets, which edge-to-edge mode would otherwise
        // draw under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
    /**
     * Applies the same connected and disconnected styling as onHeartReceived, but leaves the
     * overlay up on success because a request may still be pending.
     */
    override fun onTakeReceived(value: Boolean) {
        this.isConnect = value
        if(value){
            runOnUiThread {
                photo?.setBackgroundResource(R.drawable.photo_layout)
                val color1: Int = ContextCompat.getColor(this, R.color.green)
                photoText?.setTextColor(color1)
                photoText?.text = "已连接"
            }
        }else{
            runOnUiThread {
                photo?.setBackgroundResource(R.drawable.photo_layout_no)
                val color1: Int = ContextCompat.getColor(this, R.color.red)
                photoText?.setTextColor(color1)
                photoText?.text = "未连接"
                showCustomDialog()
                loding?.visibility = View.GONE
            }
        }
    }
    private fun initView(){
        // Opens the device before the views are looked up, so status callbacks can arrive while
        // initView is still running.
        connectPhoto()
        empty_layout = findViewById(R.id.empty)
        title = findViewById(R.id.title)
        title?.text = "3.5 摄像头"
        title_layout = findViewById(R.id.title_layout)
        item_number = findViewById(R.id.item_number)
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        full_screen = findViewById(R.id.full_screen)
        back = findViewById(R.id.back)
        loding = findViewById(R.id.loding)
        // Stays visible until a heartbeat reply or an error hides it.
        loding?.visibility = View.VISIBLE
        select_more = findViewById(R.id.select_more)
        recyclerView.layoutManager = LinearLayoutManager(this)
        db = AppDatabase.getDatabase(applicationContext)
        startButton = findViewById(R.id.start)
        failed = findViewById(R.id.failed)
        pass = findViewById(R.id.pass)
        photo = findViewById(R.id.photo_layout)
        photoText = findViewById(R.id.isConnect)
        imageView = findViewById(R.id.imageView)
        empty = findViewById(R.id.empty_img)
    }
    fun connectPhoto(){
        val params = hashMapOf(
            "BAUNDRATE" to "460800",
            "SERIAL_PORT" to "/dev/ttyUSB8"
        )
        val delegate = MySerialDexDelegate()
        delegate.init(params)
        delegate.open()
        delegate.setImageCallback(this)
        // The reply to this heartbeat arrives through onHeartReceived, which updates isConnect and
        // the status badge.
        delegate.sendHeartbeat()
        this.delegate = delegate
    }
    private fun takePhoto(){
        // A thrown exception only hides the overlay; a successful request answers through
        // onImageReceived.
        launch(Dispatchers.IO) {
            try {
                this@Home3Activity.delegate.takePhoto()
            }catch (e:Exception){
                runOnUiThread {
                    loding?.visibility = View.GONE
                }
            }
        }
    }

    private fun getSN(){
        launch(Dispatchers.IO) {
            try {
                this@Home3Activity.delegate.getSN()
            }catch (e:Exception){
                e.printStackTrace()
                runOnUiThread {
                    loding?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The device's reply comes back through onSetSNReceived.
     */
    private fun setSN(){
        launch(Dispatchers.IO) {
            try {
                this@Home3Activity.delegate.setSN()
            }catch (e:Exception){
                e.printStackTrace()
                runOnUiThread {
                    loding?.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the port and detaches the callback, then cancel() stops the MainScope coroutines
        // still running device requests.
        delegate.close()
        delegate.setImageCallback(null)
        cancel()
        loding?.visibility = View.GONE
    }
    override fun onSetSNReceived() {
        runOnUiThread {
            // Re-runs the start handler: it clears currentSN, re-checks isConnect and calls getSN
            // again. This repeats until a serial number passes the length check or the connection
            // drops.
            startButton?.performClick()
        }
    }

    override fun onGetSNReceived(value: String) {
        Log.d("xxxx","getSNRecv value:"+value)
        // The check uses the trimmed length but stores the raw value. For example, " AB12 " trims
        // to 4 characters and leads to setSN, while "SN123456" (8 characters) is accepted.
        if(value.isNotEmpty() && value.trim().length >= 6){
            currentSN = value
            takePhoto()
        }else{
            Log.d("xxxx","toSetSNRecv")
            setSN()
        }
    }

    override fun onImageReceived(bitmap: Bitmap?) {
        // Sending a heartbeat after each image refreshes the connection status.
        loding?.visibility = View.GONE
        failed?.visibility = View.VISIBLE
        pass?.visibility = View.VISIBLE
        delegate.sendHeartbeat()
        // A null image clears the view but leaves bitmapFull and the empty placeholder as they
        // were.
        if (bitmap==null){
            imageView?.setImageBitmap(null)
        }else {
            runOnUiThread {
                empty?.visibility = View.GONE
                bitmapFull = bitmap
                imageView?.setImageBitmap(bitmap)
            }
        }
    }

    override fun onHeartReceived(value: Boolean) {
        this.isConnect = value
        if(value){
            runOnUiThread {
                photo?.setBackgroundResource(R.drawable.photo_layout)
                val color1: Int = ContextCompat.getColor(this, R.color.green)
                photoText?.setTextColor(color1)
                photoText?.text = "已连接"
                loding?.visibility = View.GONE
            }
        }else{
            runOnUiThread {
                photo?.setBackgroundResource(R.drawable.photo_layout_no)
                val color1: Int = ContextCompat.getColor(this, R.color.red)
                photoText?.setTextColor(color1)
                photoText?.text = "未连接"
                showCustomDialog()
                loding?.visibility = View.GONE
            }
        }
    }

    fun select(
    ){
        lifecycleScope.launch(Dispatchers.IO) {
            // A null database or dao gives an empty list, which shows the empty layout.
            val items: List<Item3> = db?.itemDao3()?.getAllItems3() ?: emptyList()
            runOnUiThread {
                item_number?.text = "${items.size} 条"
                // A new adapter is built on every call rather than updating the existing one.
                itemAdapter =
                    ItemAdapter3(items)
                recyclerView.adapter = itemAdapter
                // A non-empty list shows the header and list and hides the empty layout; an empty
                // list does the reverse.
                title_layout?.visibility = if (items.size>0) View.VISIBLE else View.GONE
                recyclerView.visibility = if (items.size>0) View.VISIBLE else View.GONE
                empty_layout?.visibility =  if (items.size>0) View.GONE else View.VISIBLE
            }
        }
    }

    fun getCurrentTimeString(): String {
        // Produces text such as "yyyy-MM-dd HH:mm:ss" in device local time, with a new formatter
        // built on each call.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDate = Date()
        return dateFormat.format(currentDate)
    }

    override fun onResume() {
        super.onResume()
        select()
    }

    /**
     * A fresh dialog is built on each call, so repeated disconnect callbacks can stack several of
     * them. Confirm resends a heartbeat, whose answer comes back through onHeartReceived.
     */
    private fun showCustomDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_custom, null)
        val view = dialogView.findViewById<TextView>(R.id.dialog_message)
        val confirmButton = dialogView.findViewById<Button>(R.id.btn_confirm)
        val cancelButton = dialogView.findViewById<Button>(R.id.btn_cancel)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.show()
        confirmButton.setOnClickListener {
            delegate.sendHeartbeat()
            dialog.dismiss()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }
}
