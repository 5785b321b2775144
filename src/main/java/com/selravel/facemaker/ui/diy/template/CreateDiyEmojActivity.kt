/*
 * Builds a custom emoji from a picture by letting the user lay text over it, save the result and
 * share it. onCreate loads the image named by the "uri" extra into the text view and wires the
 * text, size, color and wrap controls to it. The top bar action captures the composed view as a
 * bitmap. createImage then saves it to disk and registers it through the DIY emoji model, and
 * shareEmoj opens a share dialog that closes the screen after a successful share.
 */
package com.selravel.facemaker.ui.diy.template

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import com.selraren.mobile.jmvclibrary.utils.FileUtils
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.image.ImageUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.captureBitmap
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.diy.DiyEmojInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.emoj.DiyEmojModel
import com.selravel.facemaker.ui.diy.DiyTextImageView
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.view.TopBar
import com.selravel.facemaker.view.listener.SimpleOnSeekBarChangeListener
import com.selravel.facemaker.view.listener.SimpleTextWatcher
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.File

class CreateDiyEmojActivity : UMBaseActivity() {

    val textImageView by bindView<DiyTextImageView>(R.id.text_image_view)

    private val topBar by bindView<TopBar>(R.id.top_bar)

    private val shownTextInput by bindView<EditText>(R.id.shown_text)

    private val seekBar by bindView<SeekBar>(R.id.text_size_seek_bar)

    val selectTextColorBtn by bindView<View>(R.id.select_text_color_btn)

    private val autoWrapLineBtn by bindView<Switch>(R.id.switch_text_type_btn)

    /**
     * Read lazily on first access in onCreate; startCreateDiyEmojActivity supplies it.
     */
    private val imageUri by lazy {
        intent.getStringExtra("uri")
    }

    private val sdModel by bindModel(SDModel::class.java)

    val diyEmojModel by bindModel(DiyEmojModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "uri" extra is a content or file URI (a picked picture) or else a path inside
        // assets. The bitmap is fully decoded before the stream is closed.
        val inputStream = if (imageUri.contains("://")) contentResolver.openInputStream(Uri.parse(imageUri))!! else assets.open(imageUri)
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        // The decoded bitmap is handed to Glide as a bitmap source.
        GlideApp.with(context).asBitmap().load(bitmap).into(textImageView)
        shownTextInput.addTextChangedListener(SimpleTextWatcher().afterTextChanged {
            // The input is trimmed first, so whitespace-only input counts as empty and shows the
            // app name instead of blank text.
            shownTextInput.text.toString().trim().let {
                if (it.isEmpty()) {
                    textImageView.setShowText(getString(R.string.app_name))
                } else {
                    textImageView.setShowText(it)
                }
            }
        })

        seekBar.setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The size in dp is the progress plus 4, then converted to pixels. For example,
                // progress 0 gives 4dp and progress 20 gives 24dp.
                val dpText = progress + 4
                val textSize = SystemUtils.dpToPx(context, dpText.toFloat()).toFloat();
                textImageView.setTextSize(textSize)
            }

        })

        topBar.addRightText("生成", "build", View.OnClickListener {
            // The snapshot is whatever the text image view currently draws, including the chosen
            // text, size, color and wrap mode.
            val image = textImageView.captureBitmap()
            createImage(image)
        })

        // A confirmed color is applied to both the button background, which serves as a swatch,
        // and the overlay text. Alpha is not offered, but brightness is.
        selectTextColorBtn.setOnClickListener {
            com.skydoves.colorpickerview.ColorPickerDialog.Builder(context)
                .setTitle("请选择颜色")
                .setPositiveButton(R.string.dialog_sure, com.skydoves.colorpickerview.listeners.ColorEnvelopeListener { envelope, _ ->
                    selectTextColorBtn.setBackgroundColor(envelope.color)
                    textImageView.setTextColor(envelope.color)
                })
                .setNegativeButton(R.string.dialog_cancel) { dialog, _ -> dialog.dismiss() }
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .show()
        }

        // Toggling the switch changes how the view lays out long text.
        autoWrapLineBtn.setOnCheckedChangeListener { _, isChecked ->
            textImageView.autoWrapLine = isChecked
        }
    }

    /**
     * The progress dialog shown here is dismissed on each outcome. On a save failure it is
     * dismissed directly. After a successful save, it is dismissed in the pre-handle step of the
     * model callback.
     */
    private fun createImage(bitmap: Bitmap) {
        showProgressDialog()
        // 生成文件名
        val filePath = sdModel.getDiyEmojFilePath()
        ImageUtils.save(bitmap, filePath, OnHttpResult<Void>()
            .onResultSuccess {
                // Only a successfully written file is registered. If registration fails, the file
                // is deleted, so disk and model stay in step.
                diyEmojModel.addDiyFile(filePath, OnHttpResult<DiyEmojInfo>()
                    .onPreHandleResult { _ ->
                        dismissProgressDialog()
                    }
                    .onResultSuccess {
                        // The entity returned by the model, not the local path, supplies the path
                        // that shareEmoj uses.
                        shareEmoj(it.t!!)
                    }
                    .onResultFailed {
                        showToast(it.msg)
                        // 删除掉图片。
                        File(filePath).delete()
                    })
            }
            .onResultFailed {
                dismissProgressDialog()
                showToast(it.msg)
            })
    }

    fun shareEmoj(emojInfo: DiyEmojInfo) {
        // The MD5 is computed over the saved file's bytes and passed to EmojInfo with the path as
        // its uri.
        val md5 = FileUtils.getFileMD5Byte(emojInfo.filePath)
        val shareInfoList = listOf(
            EmojInfo(
                "用户diy的表情",
                md5,
                uri = emojInfo.filePath,
                type = 1
            )
        )
        // A single-item list is passed with index 0, so the dialog starts on that item.
        val dialog = EmojShareDialog(shareInfoList, 0, activity)
        dialog.listener = object : UMShareListener {

            override fun onStart(share_media: SHARE_MEDIA?) {}

            override fun onResult(share_media: SHARE_MEDIA?) {
                // After a successful share, the dialog's dismiss animation runs first, and the
                // activity finishes only when it reports completion.
                dialog.dismiss(object : BaseAnimatedDialog.OnDialogAnimatedListener {
                    override fun onFinished() {
                        finish()
                    }

                    override fun onError(msg: String) {
                    }

                })
            }

            override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                // A toast appears only when a throwable is supplied.
                if (throwable != null) {
                    ToastUtils.showToast(throwable.message)
                }
            }

            override fun onCancel(share_media: SHARE_MEDIA?) {}
        }
        dialog.show()
    }

    override fun getLayoutResId() = R.layout.activity_emoj_diy_create

}

/**
 * Starts the editor. The uri string may be a content or file URI or an assets path, as onCreate
 * expects.
 */
fun startCreateDiyEmojActivity(context: Context, uri: String) {
    context.startActivity(Intent(context, CreateDiyEmojActivity::class.java).putExtra("uri", uri))
}
