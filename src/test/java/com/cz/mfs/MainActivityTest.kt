/*
 * Drives MainActivity through Robolectric as a launcher would, then checks the font-scale label,
 * the seek bar and the system FONT_SCALE setting against one another. Small helpers find views,
 * click them and drain the main looper, so posted work has run before each assertion. Scale is
 * written straight into Settings.System before a launch to set the starting state, and read back
 * after clicks to confirm the write. Dialogs are fetched as the latest one shown process-wide, so
 * each check reads whatever the last action opened.
 */
package com.cz.mfs

import android.app.AlertDialog
import android.app.AppOpsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.provider.Settings.System.FONT_SCALE
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the intent is looked up afresh on each use; the !! fails the test if the
     * manifest declares no launcher activity.
     */
    private val launcherIntent get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    // 如启动器一样启动
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup().get()

    private fun write(scale: Float) = Settings.System.putFloat(app.contentResolver, FONT_SCALE, scale)
    /**
     * Throws SettingNotFoundException when nothing was ever written, so call it only after a
     * write.
     */
    private fun scale() = Settings.System.getFloat(app.contentResolver, FONT_SCALE)
    /**
     * The label reads as percent and the bar as percent minus 50: 100 % is progress 50, 115 % is
     * 65, 130 % is 80.
     */
    private fun MainActivity.label() = findViewById<TextView>(R.id.qqsvalue).text.toString()
    private fun MainActivity.bar() = findViewById<SeekBar>(R.id.seekBar)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).tap()
    /**
     * Idling the main looper after the click lets posted dialogs, listeners and writes finish
     * before the caller asserts.
     */
    private fun View.tap() { performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Not tied to any activity, so after several launches it returns the dialog from the most
     * recent one.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun AlertDialog.title() = shadowOf(this).title.toString()
    private fun AlertDialog.confirm() = getButton(AlertDialog.BUTTON_POSITIVE).tap()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        assertEquals(MainActivity::class.java.name, launcherIntent.component!!.className)
        val activity = launch()
        assertEquals("字体缩放器", activity.supportActionBar!!.title)
        assertEquals("100 %", activity.label())
        assertEquals(50, activity.bar().progress)
        assertTrue(activity.findViewById<TextView>(R.id.textView7).movementMethod is ScrollingMovementMethod)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Writes a screenshot for manual inspection; nothing asserts on it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // 向上取整
        write(1.143f)
        // 1.143 times 100 is 114.3, which becomes 115 %, and 115 minus 50 gives progress 65.
        val rounded = launch()
        assertEquals("115 %", rounded.label())
        assertEquals(65, rounded.bar().progress)
    }

    @Test
    fun permissionDialogOpensSettingsAndEnds() {
        // An errored write-settings op denies the app permission to change system settings, which
        // should bring up the permission dialog.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        val activity = launch()
        assertEquals("需要授权", dialog().title())
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().confirm()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.action)
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:com.cz.mfs", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noticeShowsAtEachStartUntilConfirmed() {
        launch()
        val first = dialog()
        assertEquals("须知", first.title())
        launch()
        val second = dialog()
        assertNotSame(first, second)
        second.confirm()
        // Confirming stores firstStart as true in the QuickCLI preferences.
        assertTrue(app.getSharedPreferences("QuickCLI", 0).getBoolean("firstStart", false))
        launch()
        // A third launch shows no new dialog, so the latest one is still the second.
        assertSame(second, dialog())
    }

    @Test
    fun stepButtonsMoveOnePercentWithinBounds() {
        // 1.15 plus two steps is 117 % and progress 67; the readback must equal exactly 1.17f.
        write(1.15f)
        val activity = launch()
        activity.click(R.id.fontplus)
        activity.click(R.id.fontplus)
        assertEquals("117 %", activity.label())
        assertEquals(67, activity.bar().progress)
        assertEquals(1.17f, scale(), 0f)
        activity.click(R.id.fontminus)
        assertEquals("116 %", activity.label())

        write(2.0f)
        val top = launch()
        // At 200 % the plus button stays at 200, and at 50 % the minus button stays at 50.
        top.click(R.id.fontplus)
        assertEquals("200 %", top.label())
        assertEquals(2.0f, scale(), 0f)
        write(0.5f)
        val bottom = launch()
        bottom.click(R.id.fontminus)
        assertEquals("50 %", bottom.label())
        assertEquals(0.5f, scale(), 0f)
    }

    @Test
    fun seekBarMovesLabelAndWritesOnRelease() {
        val seek = launch().bar()
        // Setting progress in code updates the label but does not count as a release, so
        // FONT_SCALE stays unset until onStopTrackingTouch.
        seek.progress = 80
        assertEquals("130 %", (seek.context as MainActivity).label())
        assertNull(Settings.System.getString(app.contentResolver, FONT_SCALE))
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals(1.3f, scale(), 0f)
    }

    @Test
    fun tappingLabelResetsTo100() {
        write(1.5f)
        val activity = launch()
        activity.click(R.id.qqsvalue)
        assertEquals(1.0f, scale(), 0f)
        assertEquals("100 %", activity.label())
        assertEquals(50, activity.bar().progress)
    }

    @Test
    @Config(shadows = [ShadowRefusingSystem::class])
    fun refusedWriteOffersRestore() {
        // The shadow rejects any scale other than 1.0, so every step fails, and confirming the
        // dialog restores 100 %.
        val activity = launch()
        activity.click(R.id.fontplus)
        assertEquals("错误", dialog().title())
        dialog().confirm()
        assertEquals(1.0f, scale(), 0f)
        assertEquals("100 %", activity.label())
        assertEquals(50, activity.bar().progress)

        val seek = activity.bar()
        seek.progress = 90
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        // The listener is called directly rather than through tap, so the looper is drained by
        // hand.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("设置失败", dialog().title())
        dialog().confirm()
        assertEquals("100 %", activity.label())
        assertEquals(50, seek.progress)
    }

    @Test
    fun aboutShowsVersion() {
        launch().click(R.id.moresoft2)
        assertEquals("关于", dialog().title())
        assertEquals("版本：2.1", shadowOf(dialog()).message.toString())
    }

    @Test
    fun moreSoftOpensQqGroupOrToastsWithoutQq() {
        val activity = launch()
        activity.click(R.id.moresoft)
        assertEquals("mqqopensdkapi", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // With this enabled, starting an activity that nothing resolves throws, so the second
        // click takes the branch that shows the toast.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.moresoft)
        assertEquals("未安装手机QQ", ShadowToast.getTextOfLatestToast())
    }
}
