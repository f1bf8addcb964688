/*
 * Runs a capture-and-verdict test screen: it opens a serial camera link through
 * MySerialDexDelegate, gets a serial number, takes a photo, and lets the operator record a pass or
 * fail for it in a local database. A start click checks isConnect and calls getSN. onGetSNReceived
 * then either calls setSN, whose callback clicks start again, or stores currentSN and calls
 * takePhoto. onImageReceived shows the bitmap and the pass and fail buttons. Each verdict bumps
 * the "photo4" counter in SharedPreferences, inserts an Item and reloads the list. isConnect,
 * currentSN and bitmapFull are written by the delegate callbacks and read by the click handlers.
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
import com.syrafen.jml22.dataBase.Item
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
 * The activity is its own MainScope for delegate commands, and onDestroy cancels that scope;
 * database and file work run in lifecycleScope instead.
 */
class Home4Activity : AppCompatActivity() ,CoroutineScope by MainScope() , MySerialDexDelegate.ImageCallback{
    private lateinit var recyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter
    /**
     * Set in initView from AppDatabase.getDatabase; the verdict handlers use db!!, so initView
     * must run before any click.
     */
    private  var  db:AppDatabase?=null;
    private var startButton:TextView?=null
    private  var failed:TextView?=null
    private  var pass:TextView?=null
    private  var photo:LinearLayout?=null
    private  var photoText:TextView?=null
    private  var imageView:ImageView?=null
    /**
     * Assigned in connectPhoto during initView; every command, onDestroy and the dialog buttons
     * rely on it being set.
     */
    private lateinit var  delegate:MySerialDexDelegate
    private  var title_layout:LinearLayout?=null;
    private  var empty_layout:LinearLayout?=null;
    private  var item_number:TextView?=null;
    private  var back:ImageView?=null;
    private  var loding:ConstraintLayout?=null;
    private  var full_screen:TextView?=null;
    /**
     * Holds the last non-null image from onImageReceived; the full-screen button returns early
     * while it is still null.
     */
    private  var bitmapFull:Bitmap?=null;
    private  var empty:ConstraintLayout?=null;
    private  var progressBar:ProgressBar?=null;
    private  var  select_more:LinearLayout?=null;
    private  var titleView:TextView?=null;
    /**
     * Cleared on every start click and set only when onGetSNReceived accepts a reply, so records
     * saved before that use "-".
     */
    var currentSN:String?=null;
    /**
     * Last result from onHeartReceived or onTakeReceived; it starts false, so a start click before
     * any heartbeat reply only opens the dialog.
     */
    private var isConnect=false;

    fun getImageView(): ImageView? {
        return imageView
    }

    fun setImageView(imageView: ImageView?) {
        this.imageView = imageView
    }

    fun getBack(): ImageView? {
        return back
    }

    fun setBack(back: ImageView?) {
        this.back = back
    }

    fun getEmpty(): ConstraintLayout? {
        return empty
    }

    fun setEmpty(empty: ConstraintLayout?) {
        this.empty = empty
    }

    fun getEmpty_layout(): LinearLayout? {
        return empty_layout
    }

    fun setEmpty_layout(empty_layout: LinearLayout?) {
        this.empty_layout = empty_layout
    }

    fun getTitle_layout(): LinearLayout? {
        return title_layout
    }

    fun setTitle_layout(title_layout: LinearLayout?) {
        this.title_layout = title_layout
    }

    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    fun setProgressBar(progressBar: ProgressBar?) {
        this.progressBar = progressBar
    }

    fun getLoding(): ConstraintLayout? {
        return loding
    }

    fun setLoding(loding: ConstraintLayout?) {
        this.loding = loding
    }

    fun getFull_screen(): TextView? {
        return full_screen
    }

    fun setFull_screen(full_screen: TextView?) {
        this.full_screen = full_screen
    }

    fun getBitmapFull(): Bitmap? {
        return bitmapFull
    }

    fun setBitmapFull(bitmapFull: Bitmap?) {
        this.bitmapFull = bitmapFull
    }

    fun getItem_number(): TextView? {
        return item_number
    }

    fun setItem_number(item_number: TextView?) {
        this.item_number = item_number
    }

    /**
     * getTitle_2 and this setTitle overload read and write the titleView field; setTitle differs
     * from Activity.setTitle only by parameter type and does not change the window title.
     */
    fun getTitle_2(): TextView? {
        return titleView
    }

    fun setTitle(title: TextView?) {
        this.titleView = title
    }

    fun getDb(): AppDatabase? {
        return db
    }

    fun setDb(db: AppDatabase?) {
        this.db = db
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_home_4)
        // This file holds the "photo4" counter that numbers the stored records.
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

        // initView must come first because select, the listeners and the verdict handlers all use
        // the views, the delegate and db that it assigns.
        initView();
        select()
        startButton?.setOnClickListener {
            // Resetting here means a failed or repeated serial-number round cannot leave the
            // previous unit's number on the next record.
            currentSN=null;
            if(isConnect){
                loding?.visibility =View.VISIBLE;
                getSN()
            }else{
                showCustomDialog()
            }
        }
        failed?.setOnClickListener {
            val editor = sharedPreferences.edit()
            // The counter only grows, so ids do not repeat. For example, a stored 4 becomes 5 and
            // the record gets id 4. apply updates the in-memory value at once, so the coroutine
            // below already reads 5.
            editor.putInt("photo4", sharedPreferences.getInt("photo4", 0)+1)
            editor.apply()

            lifecycleScope.launch(Dispatchers.IO) {
                // The record id is one less than the "photo4" counter, which this click has already
                // bumped by one, so it is the counter's value before the click.
                val newItem = Item(
                    id = sharedPreferences.getInt("photo4", 0)-1,
                    result = "不合格",
                    name =currentSN?:"-",
                    timestamp = getCurrentTimeString()
                )

                // select runs in the same coroutine after the insert, so the reloaded list already
                // contains the new record.
                db!!.itemDao().insert(newItem)
                select()
            }
            // Hiding both buttons allows one verdict per capture; onImageReceived shows them again
            // for the next photo.
            failed?.visibility=View.GONE
            pass?.visibility=View.GONE
        }
        // Same as the failed handler, but the record's result is "合格" instead of "不合格".
        pass?.setOnClickListener {
            val editor = sharedPreferences.edit()
            editor.putInt("photo4", sharedPreferences.getInt("photo4", 0)+1)
            editor.apply()

            lifecycleScope.launch(Dispatchers.IO) {
                val newItem = Item(
                    id = sharedPreferences.getInt("photo4", 0)-1,
                    result = "合格",
                    name =currentSN?:"-",
                    timestamp = getCurrentTimeString()
                )

                db!!.itemDao().insert(newItem)
                select()
            }
            failed?.visibility=View.GONE
            pass?.visibility=View.GONE
        }
        back?.setOnClickListener{
            finish();
        }
        select_more?.setOnClickListener {
            val intent = Intent(this@Home4Activity,FullItemActivity4::class.java)
            startActivity(intent)
        }
        // Writes the image to one fixed cache file, so each press overwrites the last one. The
        // file path is passed to FullActivity instead of the bitmap itself.
        full_screen?.setOnClickListener {
            if(bitmapFull==null){
                return@setOnClickListener
            }
            loding?.setVisibility(View.VISIBLE)
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val file = File(cacheDir, "bitmap_image.png")
                    val outputStream = FileOutputStream(file)
                    try {
                        // PNG is lossless, so the quality argument 50 does not change the output.
                        bitmapFull?.compress(Bitmap.CompressFormat.PNG, 50, outputStream)
                        outputStream.flush()
                    } finally {
                        outputStream.close()
                    }
                    // startActivity and the view update need the main thread, so the file write is
                    // done first on IO and only the rest switches back.
                    withContext(Dispatchers.Main) {
                        // 启动新的 Activity 并传递 Bitmap 的路径
                        val intent = Intent(this@Home4Activity, FullActivity::class.java)
                        intent.putExtra("bitmap_path", file.absolutePath)
                        startActivity(intent)
                        loding?.setVisibility(View.GONE)
                    }
                } catch (e: IOException) {
                    // On a write error the overlay is hidden and no activity is started.
                    runOnUiThread {
                        loding?.setVisibility(View.GONE)
                    }
                    e.printStackTrace()
                    Log.e("BitmapError", "Error saving bitmap", e)
                }
            }

        }
        // Pads the root view by the system bar insets, because enableEdgeToEdge lets content draw
        // under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)){ v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }



    /**
     * connectPhoto runs before the views are looked up, so its heartbeat reply can come back
     * early; the callbacks use null-safe calls on views that may not be found yet. The overlay
     * shown here stays until a callback hides it.
     */
    private fun initView(){
        connectPhoto();
        empty_layout=findViewById<LinearLayout>(R.id.empty)

            titleView=findViewById<TextView>(R.id.title)
            titleView?.setText("4.0 喇叭/摄像头")

        title_layout=findViewById<LinearLayout>(R.id.title_layout)
        item_number=findViewById<TextView>(R.id.item_number)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        progressBar=findViewById<ProgressBar>(R.id.progressBar)
        full_screen=findViewById<TextView>(R.id.full_screen)
        back=findViewById<ImageView>(R.id.back);
        loding=findViewById<ConstraintLayout>(R.id.loding)
        loding?.visibility =View.VISIBLE;
        select_more=findViewById<LinearLayout>(R.id.select_more);
        recyclerView.layoutManager = LinearLayoutManager(this)
        db = AppDatabase.getDatabase(applicationContext);
        startButton=findViewById<TextView>(R.id.start);
        failed=findViewById<TextView>(R.id.failed);
        pass=findViewById<TextView>(R.id.pass);
        photo=findViewById<LinearLayout>(R.id.photo_layout);
        photoText=findViewById<TextView>(R.id.isConnect)
        imageView=findViewById<ImageView>(R.id.imageView)
        empty=findViewById<ConstraintLayout>(R.id.empty_img)
    }

    /**
     * The map passes baud rate and port under the keys "BAUNDRATE" and "SERIAL_PORT". This
     * activity is registered as the callback after open and before the heartbeat, whose result
     * comes back through onHeartReceived.
     */
    fun connectPhoto(){
        val params = hashMapOf(
            "BAUNDRATE" to "460800",
            "SERIAL_PORT" to "/dev/ttyUSB8",
        )

        delegate = MySerialDexDelegate()
        delegate.init(params)
        delegate.open()
        delegate.setImageCallback(this)
        delegate.sendHeartbeat()

    }
    /**
     * On an exception only the overlay is hidden, so the screen stays usable for another start.
     */
    private fun takePhoto(){
        launch(Dispatchers.IO){
            try{
                delegate.takePhoto()
            }catch (e: Exception){
                runOnUiThread{
                    loding?.visibility =View.GONE;
                }
            }
        }
    }
    /**
     * If getSN throws, no callback follows, so the overlay shown by the start click is cleared
     * here.
     */
    private fun getSN(){
        launch(Dispatchers.IO) {
            try {
                delegate.getSN()
            }catch (e: Exception){
                e.printStackTrace()
                runOnUiThread{
                    loding?.visibility =View.GONE;
                }
            }
        }
    }
    /**
     * Same handling as getSN; a successful setSN leads to onSetSNReceived.
     */
    private fun setSN(){
        launch(Dispatchers.IO){
            try{
                delegate.setSN()
            }catch (e: Exception){
                e.printStackTrace()
                runOnUiThread{
                    loding?.visibility =View.GONE;
                }
            }
        }
    }

    /**
     * The callback is detached and the MainScope cancelled, so pending delegate coroutines do not
     * touch this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        delegate.close()
        delegate.setImageCallback(null)
        cancel()
        loding?.visibility =View.GONE;
    }


        /**
         * A reply is accepted only if at least 6 characters remain after trimming. For example, "
         * AB12 " trims to 4 characters and leads to setSN, while "SN123456" is stored and a photo
         * is taken. The empty check is already covered by the trim test.
         */
        override fun onGetSNReceived(value: String) {
            Log.d("xxxx", "getSNRecv value:"+value)
            if(value.length == 0 || value.trim().length < 6){
                Log.d("xxxx", "to SetSNRecv")
                setSN()
            } else {
                currentSN=value;
                takePhoto();
            }
        }
        /**
         * Clicking start again repeats the cycle: currentSN is cleared and getSN runs again if
         * still connected. The loop ends once a reply passes the 6-character check.
         */
        override fun onSetSNReceived(){
            runOnUiThread{
                startButton?.performClick()
            }
        }

        /**
         * The verdict buttons appear even for a null image. In that case the view is cleared but
         * bitmapFull keeps the previous image. A heartbeat goes out after each image, which
         * refreshes isConnect.
         */
        override fun onImageReceived(bitmap: Bitmap?) {
            Log.e("123123","=========")
            runOnUiThread{
                loding?.visibility =View.GONE;
                failed?.visibility=View.VISIBLE
                pass?.visibility=View.VISIBLE
            }
            delegate.sendHeartbeat();
            if(bitmap == null){
                // Unlike the other view updates, this one is not posted with runOnUiThread.
                imageView?.setImageBitmap(null)
            } else {
                runOnUiThread{
                    failed?.visibility=View.VISIBLE
                    pass?.visibility=View.VISIBLE
                    empty?.visibility =View.GONE;
                    bitmapFull=bitmap;
                    imageView?.setImageBitmap(bitmap);

                }
            }
        }

        /**
         * Callbacks may arrive off the main thread, so every view change is posted. A false result
         * also opens the reconnect dialog.
         */
        override fun onHeartReceived(value: Boolean) {
            isConnect=value;
            if(value){
                runOnUiThread{
                    photo?.setBackgroundResource(R.drawable.photo_layout)
                    val color = ContextCompat.getColor(this, R.color.green)
                    photoText?.setTextColor(color)
                    photoText?.setText("已连接")
                    loding?.visibility =View.GONE;
                }
            }else {
                runOnUiThread{
                    photo?.setBackgroundResource(R.drawable.photo_layout_no)
                    val color = ContextCompat.getColor(this, R.color.red)
                    photoText?.setTextColor(color)
                    photoText?.setText("未连接")
                    showCustomDialog()
                    loding?.visibility =View.GONE;
                }
            }
        }
        /**
         * Same as onHeartReceived, except that on success the overlay is left visible, because
         * onImageReceived is expected to follow and hide it.
         */
        override fun onTakeReceived(value: Boolean) {
            isConnect=value;
            if(value){
                runOnUiThread{
                    photo?.setBackgroundResource(R.drawable.photo_layout)
                    val color = ContextCompat.getColor(this, R.color.green)
                    photoText?.setTextColor(color)
                    photoText?.setText("已连接")
                }
            }else {
                runOnUiThread{
                    photo?.setBackgroundResource(R.drawable.photo_layout_no)
                    val color = ContextCompat.getColor(this, R.color.red)
                    photoText?.setTextColor(color)
                    photoText?.setText("未连接")
                    showCustomDialog()
                    loding?.visibility =View.GONE;
                }
            }
        }

    /**
     * Reads every item on IO and then builds a new adapter on the main thread each time. With 0
     * items, the header and list are hidden and the empty layout is shown instead.
     */
    fun  select(){
        lifecycleScope.launch(Dispatchers.IO) {
            val itemList = db?.itemDao()?.getAllItems()?: emptyList() // 从数据库获取 Item 列表

            runOnUiThread {
                item_number?.setText(itemList.size.toString()+" 条")
                itemAdapter = ItemAdapter(itemList) // 初始化 Adapter
                recyclerView.adapter = itemAdapter // 设置适配器
                title_layout?.visibility= if(itemList.size>0)View.VISIBLE else View.GONE
                recyclerView.visibility= if(itemList.size>0)View.VISIBLE else View.GONE
                empty_layout?.visibility= if(itemList.size>0)View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Uses local time in the pattern shown, always 19 characters long. A new formatter is made per
     * call because SimpleDateFormat is not thread-safe, and this method is called from IO
     * coroutines.
     */
    fun getCurrentTimeString(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        val currentDate = Date();
        return dateFormat.format(currentDate);
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen returns to the foreground, so changes made in
        // FullItemActivity4 appear here.
        select();
    }

    private fun showCustomDialog() {
        // 创建 AlertDialog.Builder
        val builder = AlertDialog.Builder(this)

        // 加载自定义布局
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null)

        // 获取布局中的控件
        val title = dialogView.findViewById<TextView>(R.id.dialog_message)
        val confirmButton = dialogView.findViewById<Button>(R.id.btn_confirm)
        val cancelButton = dialogView.findViewById<Button>(R.id.btn_cancel)

        // 设置对话框的布局
        builder.setView(dialogView)

        // 创建并显示对话框
        val dialog = builder.create()
        // Each disconnect callback opens its own dialog, so repeated false results can stack
        // several dialogs.
        dialog.show()

        // 确定按钮点击事件
        confirmButton.setOnClickListener {
            // Confirming resends the heartbeat; if the device is still disconnected,
            // onHeartReceived opens another dialog.
            delegate.sendHeartbeat();
            dialog.dismiss()
        }

        // 取消按钮点击事件
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }
}
