/*
 * Shows the system font scale as a percentage and lets the user change it with plus and minus
 * buttons, a seek bar, or a tap on the percentage label that resets it to 100. All three controls
 * share the local percentage `flo`, kept between 50 and 200, and write `flo / 100` to
 * Settings.System.FONT_SCALE. The seek bar listener keeps the label and `flo` in step whenever its
 * progress changes. So the buttons and the reset handlers only have to move the bar. A failed
 * write opens a dialog whose button restores the scale to 1.0.
 */
package com.cz.mfs

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.ceil

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val sharedPreferences = getSharedPreferences("QuickCLI", Context.MODE_PRIVATE)
        // 标题栏
        title = "字体缩放器"

        // Writing FONT_SCALE needs the write-settings grant. Without it the dialog opens the
        // system grant screen for this package and finishes the activity. The setup below still
        // runs either way.
        if (!Settings.System.canWrite(this)) {
            // 显示标题、图标、内容、按钮(并添加点击处理)，显示
            AlertDialog.Builder(this).setTitle("需要授权").setMessage("授予修改系统设置权限以启用免ROOT模式")
                .setIcon(R.drawable.ic_round_warning_24).setPositiveButton("去授予") { _, _ ->
                    //授权
                    intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.parse("package:$packageName")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish() // 结束当前活动
                }.setCancelable(false) // 设置对话框不可取消
                .create().show()
        } else {
            // The notice keeps appearing on each launch until its button is pressed, because only
            // that button stores true under this key.
            if (!sharedPreferences.getBoolean("firstStart", false)) {
                AlertDialog.Builder(this).setTitle("须知")
                    .setMessage("部分软件有自己的字体设置，可能不会跟随系统字体大小")
                    .setIcon(R.drawable.ic_round_warning_24).setPositiveButton("知道了") { _, _ ->
                        sharedPreferences.edit().putBoolean("firstStart", true).apply()
                    }.setCancelable(false) // 设置对话框不可取消
                    .create().show()
            }
        }
        // 查找 Button 控件
        val buttonIncrease = findViewById<Button>(R.id.fontplus)
        val buttonDecrease = findViewById<Button>(R.id.fontminus)

        findViewById<TextView>(R.id.textView7).apply { movementMethod = ScrollingMovementMethod.getInstance() }
        findViewById<Button>(R.id.moresoft2).apply {
            setOnClickListener {
                AlertDialog.Builder(this@MainActivity).setTitle("关于").setMessage("版本：${BuildConfig.VERSION_NAME}").create().show()
            }
        }
        // The seek bar runs from 0 to 150 and maps to 50 to 200 percent, so progress equals the
        // percentage minus 50.
        val qqs = findViewById<TextView>(R.id.qqsvalue)
        val seek = findViewById<SeekBar>(R.id.seekBar)
        findViewById<Button>(R.id.moresoft).apply {
            setOnClickListener {
                try {
                    // If no installed app handles this deep link, startActivity throws, and the
                    // catch shows a toast instead.
                    this@MainActivity.startActivity(Intent().setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3DGROUP_KEY_PLACEHOLDER")))
                } catch (e: Exception) {
                    Toast.makeText(
                        this@MainActivity, "未安装手机QQ", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Setting progress to 50 also runs onProgressChanged, which sets `flo` back to 100 so
        // later button presses start from there.
        qqs.setOnClickListener {
            Settings.System.putFloat(contentResolver, Settings.System.FONT_SCALE, 1.0f)
            seek.progress = 50
            qqs.text = "100 %"
        }

        // The stored value is a factor, so it is scaled to percent; 1.15 becomes 115.0. The
        // default 1.0 is read if the setting has never been written.
        var flo: Float = (Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1.0f) * 100)

        // For example, 1.15 read as a float gives 114.99999, which ceil turns into 115.0; removing
        // ".0" leaves "115 %".
        qqs.text = "${ceil(flo).toString().replace(".0", "")} %"


        // 设置按钮的点击事件
        buttonIncrease.setOnClickListener {
            // The bounds stop at 200. At 199 a press writes 2.0, and at 200 nothing happens.
            if ((50 <= flo) && (flo < 200)) {
                flo += 1
                try {
                    Settings.System.putFloat(
                        contentResolver, Settings.System.FONT_SCALE, flo / 100
                    )
                } catch (e: Exception) {
                    AlertDialog.Builder(this).setTitle("错误")
                        .setIcon(R.drawable.ic_round_warning_24).setMessage("本机型或ROM不支持此大小！请尝试其它可用大小")
                        .setPositiveButton("恢复") { _, _ ->
                            Settings.System.putFloat(
                                contentResolver, Settings.System.FONT_SCALE, 1.0f
                            ); seek.progress = 50; qqs.text = "100 %"
                        }.create().show()
                }
                // Moving the bar is what updates the label, through onProgressChanged. This line
                // runs even if the write failed.
                seek.progress = flo.toInt() - 50
            }
        }
        buttonDecrease.setOnClickListener {
            // The lower bound mirrors the increase button: at 51 a press writes 0.5, and at 50
            // nothing happens.
            if ((50 < flo) && (flo <= 200)) {
                flo -= 1
                try {
                    Settings.System.putFloat(
                        contentResolver, Settings.System.FONT_SCALE, flo / 100
                    )
                } catch (e: Exception) {
                    AlertDialog.Builder(this).setTitle("错误").setIcon(R.drawable.ic_round_warning_24)
                        .setMessage("本机型或ROM不支持此大小！请尝试其它可用大小").setPositiveButton("恢复") { _, _ ->
                            Settings.System.putFloat(
                                contentResolver, Settings.System.FONT_SCALE, 1.0f
                            ); seek.progress = 50; qqs.text = "100 %"
                        }.create().show()
                }
                seek.progress = flo.toInt() - 50
            }
        }


        // The max is set before the first progress. Otherwise a value above the default maximum of
        // 100, such as 150 for 200 percent, would be clamped.
        seek.max = 150
        // Example: `flo` of 115 gives ceil(65.0), which becomes "65" and then 65.
        seek.progress =
            ceil(flo - 50).toString().replace(".0", "").toInt()
        // The listener is attached after the initial progress is set, so that first value does not
        // call back into it.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This fires for programmatic changes too, so button presses and resets also keep
                // `flo` and the label in sync.
                flo = (50 + progress).toFloat()

                qqs.text = "${50 + progress} %"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // The setting is written only when the drag ends, not on every intermediate progress
            // step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                try {
                    Settings.System.putFloat(
                        seek.context.contentResolver,
                        Settings.System.FONT_SCALE,
                        flo / 100
                    )
                } catch (e: Exception) {
                    AlertDialog.Builder(seek.context).setTitle("设置失败")
                        .setIcon(R.drawable.ic_round_warning_24)
                        .setMessage("本机型或ROM不支持此大小！请尝试其它可用大小")
                        .setPositiveButton("恢复") { _, _ ->
                            Settings.System.putFloat(
                                seek.context.contentResolver,
                                Settings.System.FONT_SCALE,
                                1.0f
                            ); seek.progress = 50; qqs.text = "100 %"
                        }.create().show()
                }
            }
        })
    }
}
