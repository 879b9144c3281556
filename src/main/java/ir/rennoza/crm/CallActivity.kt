/*
 * Builds a full-screen call screen entirely in code and keeps it in step with the shared CallState
 * and AudioRouter objects. onCreate sets the window flags, creates the view tree and starts a
 * pulsing halo. onStart registers state and route listeners and starts a once-per-second refresh
 * loop, and onStop removes all three. Every refresh goes through refreshUi, which reads CallState
 * afresh, picks the incoming or active button row, and finishes the task once the state is empty,
 * the activity reference is gone, or the state is neither "incoming" nor "active…". An intent
 * extra "voipCall" equal to "answer" triggers answering, either at creation or through a later
 * intent.
 */
package ir.rennoza.crm

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import app.functions.CallStateListener
import app.ui.AudioRouter
import app.ui.BackPressCallback
import app.ui.CallActionHandler
import app.ui.CallWindowFlags
import app.ui.HttpFetcher
import app.ui.CallState
import app.ui.PaddingInsetsListener
import java.util.Locale
import util.toPx
import util.toPxFloat

/**
 * Full-screen call screen shown over the lock screen while a call is ringing or active.
 */
class CallActivity : AppCompatActivity() {
  /**
   * Views are assigned only in onCreate, so refreshUi must not run before it; it is first called
   * from onStart, which follows onCreate.
   */
  lateinit var status: TextView
  lateinit var nameView: TextView
  lateinit var numberView: TextView
  lateinit var scopeView: TextView
  lateinit var avatar: TextView
  lateinit var avatarPhoto: ImageView
  lateinit var incomingRow: LinearLayout
  lateinit var activeRow: LinearLayout
  lateinit var muteButton: ImageView
  lateinit var muteLabel: TextView
  lateinit var speakerButton: ImageView
  lateinit var speakerLabel: TextView
  /**
   * Cancelled once the call becomes active and again in onDestroy.
   */
  var haloAnimator: ObjectAnimator? = null
  lateinit var halo: View
  /**
   * Set only by answerIncomingCall. It hides the incoming row, and it stops refreshUi from
   * overwriting the "connecting" status until the state turns active.
   */
  var answered = false

  // Refreshes the screen when the call state changes.
  val callStateListener = CallStateListener {
    // Posting through the main-looper handler makes the view updates run on the UI thread,
    // whichever thread invokes the listener.
    handler.post { refreshUi() }
  }

  // Time the call was first seen active.
  var activeSince = 0L

  // Refreshes the speaker button when the audio route changes.
  val routeListener: () -> Unit = {
    refreshUi()
  }

  /**
   * Shared by the state listener's posts and by refreshTask, so all refreshes run in sequence on
   * the main thread.
   */
  val handler = Handler(Looper.getMainLooper())

  // Periodic refresh while this screen is showing.
  val refreshTask = object : Runnable {
    // Reschedules itself every 1000 ms so the call timer advances. It is started in onStart and
    // removed in onStop with removeCallbacks.
    override fun run() {
      refreshUi()
      handler.postDelayed(this, 1000L)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // On O_MR1 and newer the lock-screen and wake behaviour goes through CallWindowFlags. Older
    // releases set the two window flags directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      CallWindowFlags.showWhenLocked(this)
      CallWindowFlags.turnScreenOn(this)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // Keeps the screen from sleeping for as long as this window is shown.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // With decor fitting off, content extends behind the system bars, so the insets are handed to
    // PaddingInsetsListener for the column below.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    val root = FrameLayout(this)
    // Horizontal rows follow this direction. In the incoming row, the answer button is added first
    // and therefore sits on the right.
    root.layoutDirection = View.LAYOUT_DIRECTION_RTL
    root.background = GradientDrawable(
      GradientDrawable.Orientation.TOP_BOTTOM,
      intArrayOf(0xFF333C8F.toInt(), 0xFF1C2456.toInt(), 0xFF0F1433.toInt()),
    )

    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    root.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    ViewCompat.setOnApplyWindowInsetsListener(root, PaddingInsetsListener(column, 0, this))

    status = createLabel(15f, 0xCCFFFFFF.toInt(), bold = false)
    column.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // Holds three centred children: the 150 dp halo, the 112 dp initials circle and the 112 dp
    // photo. The photo's elevation of 11 draws it above the initials at 10.
    val haloContainer = FrameLayout(this)
    halo = View(this).apply {
      background = createCircleDrawable(0x22FFFFFF)
    }
    haloContainer.addView(halo, FrameLayout.LayoutParams(toPx(150), toPx(150), Gravity.CENTER))

    avatar = createLabel(38f, 0xFFFFFFFF.toInt(), bold = true).apply {
      background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF2563EB.toInt(), 0xFF22D3EE.toInt())).apply {
        shape = GradientDrawable.OVAL
      }
      elevation = toPxFloat(10f)
    }
    haloContainer.addView(avatar, FrameLayout.LayoutParams(toPx(112), toPx(112), Gravity.CENTER))

    avatarPhoto = ImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      background = createCircleDrawable(0xFFFFFFFF.toInt())
      clipToOutline = true
      elevation = toPxFloat(11f)
      visibility = View.GONE
    }
    haloContainer.addView(avatarPhoto, FrameLayout.LayoutParams(toPx(112), toPx(112), Gravity.CENTER))

    column.addView(
      haloContainer,
      LinearLayout.LayoutParams(toPx(190), toPx(190)).apply { topMargin = toPx(44) },
    )

    // Animates scaleX from 1.0 to 1.18 over 900 ms, reversing forever. The update listener copies
    // the value to scaleY and sets alpha to 2 − value, so alpha is 1.0 at rest and 0.82 at full
    // size.
    haloAnimator = ObjectAnimator.ofFloat(halo, View.SCALE_X, 1.0f, 1.18f).apply {
      duration = 900
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ObjectAnimator.REVERSE
      start()
    }
    haloAnimator!!.addUpdateListener { animator ->
      val value = animator.animatedValue as Float
      halo.scaleY = value
      halo.alpha = 2f - value
    }

    nameView = createLabel(28f, 0xFFFFFFFF.toInt(), bold = true)
    column.addView(nameView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(26) })

    numberView = createLabel(16f, 0xB3FFFFFF.toInt(), bold = false).apply {
      // Text direction comes from the first strong character and falls back to LTR. This keeps a
      // number with "+" and digits in left-to-right order inside the RTL layout.
      textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
    }
    column.addView(numberView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(6) })

    scopeView = createLabel(12f, 0xFFFFFFFF.toInt(), bold = true).apply {
      setPadding(toPx(12), toPx(2), toPx(12), toPx(3))
      visibility = View.GONE
      textDirection = View.TEXT_DIRECTION_LTR
    }
    column.addView(scopeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      topMargin = toPx(10)
      gravity = Gravity.CENTER_HORIZONTAL
    })

    // A zero-height spacer with weight 1 takes the leftover height and pushes both button rows to
    // the bottom.
    column.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

    incomingRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
    }
    // Each button hands this activity and a fixed integer code to CallActionHandler. Only the
    // container (.first) is kept.
    val answerButton = createActionButton(R.drawable.ic_phone, 0xFF16A34A.toInt(), "پاسخ", 76, { CallActionHandler(this, 5).invoke() }).first
    val hangupButton = createActionButton(R.drawable.ic_hangup, 0xFFDC2626.toInt(), "رد تماس", 76, { CallActionHandler(this, 6).invoke() }).first
    incomingRow.addView(answerButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    incomingRow.addView(hangupButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    column.addView(incomingRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    activeRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
      visibility = View.GONE
    }
    // The label is read back by index, which relies on createActionButton adding the icon at index
    // 0 and the label at index 1.
    val muteViews = createActionButton(R.drawable.ic_mic, 0x33FFFFFF, "قطع صدا", 64, ::toggleMute)
    muteButton = muteViews.second
    muteLabel = muteViews.first.getChildAt(1) as TextView
    val speakerViews = createActionButton(R.drawable.ic_speaker, 0x33FFFFFF, "بلندگو", 64, { CallActionHandler(this, 0).invoke() })
    speakerButton = speakerViews.second
    speakerLabel = speakerViews.first.getChildAt(1) as TextView
    val endButton = createActionButton(R.drawable.ic_hangup, 0xFFDC2626.toInt(), "پایان تماس", 76, { CallActionHandler(this, 1).invoke() }).first
    val softphoneButton = createActionButton(R.drawable.ic_apps, 0x33FFFFFF, "سافت\u200cفون", 64, { CallActionHandler(this, 2).invoke() }).first
    activeRow.addView(muteViews.first, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    activeRow.addView(speakerViews.first, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    activeRow.addView(endButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    activeRow.addView(softphoneButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    column.addView(activeRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    setContentView(root)
    // The callback is registered enabled and tied to this activity's lifecycle.
    onBackPressedDispatcher.addCallback(this, BackPressCallback(true))

    // An "answer" extra means the call was accepted before this screen opened.
    val startIntent = intent
    // The call notification is cleared before the answer check runs, whether or not the extra is
    // present.
    CallState.cancelCallNotification(this)
    if (startIntent?.getStringExtra("voipCall") == "answer") {
      answerIncomingCall()
    }
  }

  override fun onDestroy() {
    haloAnimator?.cancel()
    super.onDestroy()
  }

  /**
   * When a running instance receives a new intent, the same notification cancel and answer check
   * as in onCreate run again.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    CallState.cancelCallNotification(this)
    if (intent.getStringExtra("voipCall") == "answer") {
      answerIncomingCall()
    }
  }

  /**
   * Listeners and the loop are active only between onStart and onStop. The immediate refreshUi
   * call draws the current state before the first tick.
   */
  override fun onStart() {
    super.onStart()
    CallState.listeners.add(callStateListener)
    AudioRouter.routeListeners.add(routeListener)
    refreshUi()
    handler.post(refreshTask)
  }

  override fun onStop() {
    super.onStop()
    CallState.listeners.remove(callStateListener)
    AudioRouter.routeListeners.remove(routeListener)
    handler.removeCallbacks(refreshTask)
  }

  /**
   * Acts only while the state is exactly "incoming", so repeated answer intents after the state
   * has moved on do nothing. The refresh then hides the incoming row because answered is true.
   */
  fun answerIncomingCall() {
    if (CallState.callState != "incoming") return
    answered = true
    CallState.notifyActivity("answer")
    status.text = "در حال وصل شدن…"
    refreshUi()
  }

  fun refreshUi() {
    val state = CallState.callState
    // Finishes when no call state is set or CallState no longer holds a live activity reference.
    if (state.isEmpty() || CallState.activityRef?.get() == null) {
      finishAndRemoveTask()
      return
    }

    // The name falls back from the caller's name, to the number, to a placeholder when blank.
    val displayName = CallState.callerDisplayName.ifBlank { CallState.callerNumber }.ifBlank { "ناشناس" }
    nameView.text = HttpFetcher.toPersianDigits(displayName)
    // The number line shows the number only when both the name and the number are set. Otherwise
    // the name line already uses whichever value exists.
    numberView.text =
      if (CallState.callerDisplayName.isBlank() || CallState.callerNumber.isBlank()) {
        "سافت\u200cفون نمونه"
      } else {
        HttpFetcher.toPersianDigits(CallState.callerNumber)
      }

    // Scope "internal" or "external" shows a coloured pill. Any other value, including empty,
    // hides it.
    when (CallState.callScope) {
      "internal" -> showScope(0xFF93C5FD.toInt(), "Internal", 0x332563EB)
      "external" -> showScope(0xFFFDBA74.toInt(), "External", 0x33EA580C)
      else -> scopeView.visibility = View.GONE
    }

    // Initials from the first word and the last one (or the one before it when the last
    // word is a surname suffix), ignoring a " - " suffix and number-only words.
    var initialsSource = displayName
    // For example, "Alpha Beta - Desk" becomes "Alpha Beta" before the words are split.
    val dashIndex = initialsSource.indexOf(" - ")
    if (dashIndex != -1) {
      initialsSource = initialsSource.substring(0, dashIndex)
    }
    // A zero-width non-joiner becomes a space, so joined parts count as separate words. The filter
    // drops words made only of digits, '+', '*' or '#', so a bare number like "+12 345" yields no
    // words.
    val words = initialsSource.replace('\u200c', ' ').trim().split(Regex("\\s+"))
      .filter { word -> word.isNotEmpty() && word.any { c -> !c.isDigit() && c != '+' && c != '*' && c != '#' } }
    var initials = ""
    if (words.isNotEmpty()) {
      // Takes the first character of the first word. A single-word name gets only this one
      // initial.
      initials = words.first().first().toString()
      if (words.size != 1) {
        val lastIndex = words.size - 1
        // The word before the last is used only when there are at least three words and the last
        // word is in surnameSuffixes. With "A B C", where C is a suffix, the initials come from A
        // and B. A two-word name always uses its last word.
        val secondWord = words[
          if (lastIndex > 1 && CallState.surnameSuffixes.contains(words[lastIndex])) words.size - 2 else lastIndex
        ]
        // The zero-width non-joiner keeps the two letters from joining when they are in a cursive
        // script.
        initials = initials + "\u200c" + secondWord.first()
      }
    }
    // An empty word list gives an empty string, which falls back to the placeholder character.
    avatar.text = initials.ifBlank { "؟" }
    // When a bitmap is present the photo covers the initials. Otherwise the photo is hidden and
    // the initials show.
    CallState.callAvatar?.let {
      avatarPhoto.setImageBitmap(it)
      avatarPhoto.visibility = View.VISIBLE
    } ?: avatarPhoto.setVisibility(View.GONE)

    // Matches every state beginning with "active", including "active-muted".
    val activeState = state.startsWith("active")
    // Stamped on the first refresh that sees an active state. Nothing here resets it to 0, so
    // later refreshes keep the original start.
    if (activeState && activeSince == 0L) {
      activeSince = SystemClock.elapsedRealtime()
    }

    // Any non-empty state other than "incoming" or "active…" closes the screen.
    if (!activeState && state != "incoming") {
      finishAndRemoveTask()
      return
    }

    // Between answering and the state turning active, neither row is visible.
    incomingRow.visibility = if (!activeState && !answered) View.VISIBLE else View.GONE
    activeRow.visibility = if (activeState) View.VISIBLE else View.GONE
    if (activeState) {
      // Once active, the pulse stops and the halo rests at scale 1 with full alpha.
      haloAnimator?.cancel()
      halo.scaleX = 1f
      halo.scaleY = 1f
      halo.alpha = 1f

      // Mute is read from the exact state string. Plain "active" counts as unmuted.
      val isMuted = state == "active-muted"
      muteButton.setImageResource(if (isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic)
      muteButton.background = createCircleDrawable(if (isMuted) 0xFFFFFFFF.toInt() else 0x33FFFFFF)
      muteButton.imageTintList = ColorStateList.valueOf(if (isMuted) 0xFF1E2A6E.toInt() else 0xFFFFFFFF.toInt())
      muteLabel.text = if (isMuted) "صدا قطع است" else "قطع صدا"

      val speakerOn = AudioRouter.speakerOn
      speakerButton.background = createCircleDrawable(if (speakerOn) 0xFFFFFFFF.toInt() else 0x33FFFFFF)
      speakerButton.imageTintList = ColorStateList.valueOf(if (speakerOn) 0xFF1E2A6E.toInt() else 0xFFFFFFFF.toInt())
      speakerLabel.text = if (speakerOn) "بلندگو روشن" else "بلندگو"
      // Elapsed time since the call was first seen active, as minutes and seconds.
      val seconds = (SystemClock.elapsedRealtime() - activeSince) / 1000
      status.text = "در تماس · " + HttpFetcher.toPersianDigits(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60))
    }
    else if (!answered)
    {
      // Runs only for an unanswered incoming call, so the "connecting" text set by
      // answerIncomingCall is not replaced.
      status.text = "تماس ورودی · سافت\u200cفون نمونه"
    }
  }

  /**
   * Shows the Internal/External scope pill under the caller's number.
   */
  fun showScope(color: Int, label: String, fillColor: Int) {
    scopeView.text = label
    scopeView.setTextColor(color)
    scopeView.background = GradientDrawable().apply {
      // A radius far larger than the view's height rounds both ends fully, whatever the label
      // size.
      cornerRadius = toPx(999).toFloat()
      setColor(fillColor)
      // Keeps the RGB of color and forces its alpha byte to 0x66: 0xFF93C5FD becomes 0x6693C5FD.
      setStroke(toPx(1), (color and 0x00FFFFFF) or 0x66000000.toInt())
    }
    scopeView.visibility = View.VISIBLE
  }

  // Returns the button column and its round icon.
  fun createActionButton(
    @DrawableRes iconRes: Int,
    containerColor: Int,
    text: String,
    sizeDp: Int,
    action: () -> Unit,
  ): Pair<LinearLayout, ImageView> {
    // The padding is a quarter of the size using integer division: 76 dp gives 19 dp per side and
    // 64 dp gives 16.
    val btn = ImageView(this).apply {
      setImageResource(iconRes)
      rotation = 0f
      imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
      background = createCircleDrawable(containerColor)
      val padding = toPx(sizeDp / 4)
      setPadding(padding, padding, padding, padding)
      elevation = toPxFloat(6f)
      setOnClickListener { action() }
      contentDescription = text
    }
    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      // The icon is added at index 0 and the label at index 1, the order the onCreate lookups
      // depend on.
      addView(btn, LinearLayout.LayoutParams(toPx(sizeDp), toPx(sizeDp)))
      addView(createLabel(13f, 0xDDFFFFFF.toInt(), bold = false).apply { this.text = text }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(10) })
    }
    return Pair(container, btn)
  }

  private fun hangupCall() {
    // Sends a "hangup" request through CallState.
    CallState.notifyActivity("hangup")
  }

  private fun toggleMute() {
    CallState.notifyActivity("mute")
  }

  /**
   * Flips the shared speaker flag and applies the route only when AudioRouter is enabled. It then
   * notifies the route listeners, which include this screen's own listener while it is started.
   */
  private fun toggleSpeaker() {
    val next = !AudioRouter.speakerOn
    AudioRouter.speakerOn = next
    if (AudioRouter.enabled) AudioRouter.applyRouteWithRetries()
    AudioRouter.notifyRouteChanged()
    refreshUi()
  }

  /**
   * REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of creating
   * a second one.
   */
  private fun openSoftphone() {
    startActivity(
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
    )
  }

  fun createLabel(sizeSp: Float, color: Int, bold: Boolean): TextView {
    return TextView(this).apply {
      textSize = sizeSp
      setTextColor(color)
      gravity = Gravity.CENTER
      val fontRes = if (bold) R.font.vazir_bold else R.font.vazir_regular
      // Falls back to Typeface.DEFAULT when the font resource cannot be loaded.
      typeface = ResourcesCompat.getFont(this@CallActivity, fontRes) ?: Typeface.DEFAULT
    }
  }

  companion object {
    const val ZERO = 0

    /**
     * Returns a new drawable on each call, so buttons recoloured on every refresh never share a
     * mutable background.
     */
    fun createCircleDrawable(color: Int): GradientDrawable {
      return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
      }
    }
  }
}
