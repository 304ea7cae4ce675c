package com.dravilor.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravilor.tv.BuildConfig
import com.dravilor.tv.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Bottom wave band. */
@Composable
fun BoxScope.Waves() {
    // FillWidth scales the drawable to the full width. The Image clips to its bounds, so a result
    // taller than 110dp is cropped instead of raising the band.
    Image(
        painter = painterResource(R.drawable.waves),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .heightIn(max = 110.dp),
        contentScale = ContentScale.FillWidth,
    )
}

/** Brand header: logo + "DraviLor vX.Y.Z" + optional subtitle (the screen / state name),
 *  with optional leading and trailing slots. */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: @Composable RowScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Spacer(Modifier.width(10.dp))
        Text(text = "DraviLor", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // dim version, without any pre-release suffix after '-'
        Text(
            text = "v" + BuildConfig.VERSION_NAME.substringBefore('-'),
            color = Palette.text.copy(alpha = 0.5f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.width(16.dp))
        leading()
        if (subtitle != null) {
            Spacer(Modifier.width(12.dp))
            // A single line with an ellipsis and a 180dp cap keeps the trailing slot in view.
            Text(
                text = subtitle,
                modifier = Modifier.widthIn(max = 180.dp), // hard cap so a long state can't eat the page
                color = Palette.dim,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        trailing()
    }
}

/** Page wrapper: brand header on top, scrolling content over the wave background.
 *  minHeight = parent height keeps short pages vertically centered; the content
 *  container is capped at 720dp wide. */
@Composable
fun Screen(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        Waves()
        // Inset the whole page by the system-bar safe area so both the brand header and the content
        // respect rounded corners / status bar / gesture nav.
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top, // header pinned to the top
            horizontalAlignment = Alignment.Start, // header logo flush-left
        ) {
            BrandHeader(Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp))
            // weight(1f) gives this box only the height left under the header, so maxHeight stays
            // finite.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter, propagateMinConstraints = false) {
                Column(
                    Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // verticalScroll lets the inner column grow without limit, so the min height
                    // comes from the viewport's maxHeight. Short content is then centered in the
                    // visible area, and taller content scrolls. The padding sits inside that min
                    // height.
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(horizontal = 32.dp, vertical = 24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { content() }
                }
            }
        }
    }
}

@Composable
fun AppButton(
    label: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    autofocus: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Track focus ourselves so the outline shows while focused.
    val interaction = remember { MutableInteractionSource() }
    // This flag drives the focus ring below and reads focus from the interaction source passed to
    // Button.
    val focused by interaction.collectIsFocusedAsState()
    val focusRequester = remember { FocusRequester() }
    if (autofocus) {
        // Runs once each time autofocus turns true. requestFocus throws if the requester isn't
        // attached yet, and runCatching drops that.
        LaunchedEffect(Unit) { // grab focus on landing — runCatching in case view isn't ready yet
            runCatching { focusRequester.requestFocus() }
        }
    }
    // Explicit colors: primary = accent fill, secondary = neutral control fill.
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (primary) Palette.accent else Palette.control,
        contentColor = Palette.text,
    )
    // Focus ring, only when focused.
    val border = if (focused) BorderStroke(3.dp, Palette.foam) else null
    // The focusRequester is attached even without autofocus, so a caller's own requester chain
    // still works.
    Button(
        onClick = onClick,
        modifier = modifier.focusRequester(focusRequester),
        enabled = enabled,
        colors = colors,
        border = border,
        interactionSource = interaction,
    ) {
        // Unspecified makes the label take the Button's content color, which also follows the
        // disabled state.
        Text(label, color = Color.Unspecified, fontSize = 20.sp)
    }
}

/** MAC + PIN display. */
@Composable
fun Codes(mac: String, pin: String?) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("MAC", color = Palette.dim, fontSize = 16.sp)
        Text(mac, color = Color.White, fontSize = 32.sp, fontFamily = FontFamily.Monospace)
        Text("PIN", color = Palette.dim, fontSize = 16.sp)
        // A null pin shows placeholder dashes, so the layout height stays the same.
        Text(pin ?: "— — —", color = Color.White, fontSize = 40.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * QR code rendered to a cached bitmap via ZXing. Built once per text (remember) and drawn
 * with FilterQuality.None — pure black/white pixels, no smoothing.
 */
@Composable
fun QrCode(content: String, sizeDp: Int = 200) {
    // Keyed only on content, so a new size rescales the same bitmap without encoding again.
    val bmp = remember(content) {
        // A requested width and height of 0 make ZXing return the smallest matrix: the module
        // count plus the margin on each side. A 21-module code with MARGIN 2 comes back 25×25. An
        // empty text makes encode throw.
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 2),
        )
        // Row-major fill: x = i % width, y = i / width, the order createBitmap expects. A 25×25
        // matrix fills 625 pixels, and pixel 30 is (5, 1).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        android.graphics.Bitmap.createBitmap(
            pixels, matrix.width, matrix.height, android.graphics.Bitmap.Config.ARGB_8888,
        )
    }
    val image = bmp.asImageBitmap()
    // FilterQuality.None keeps module edges hard when the small matrix is scaled up to size.dp.
    Image(
        bitmap = image,
        contentDescription = "QR code",
        // The caller's size.
        modifier = Modifier.size(sizeDp.dp),
        filterQuality = FilterQuality.None,
    )
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The background goes before the padding, so the 20dp padding sits inside the rounded fill.
    Column(
        modifier
            .background(Palette.card, RoundedCornerShape(12.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
fun ButtonRow(content: @Composable RowScope.() -> Unit) {
    // The 16dp gaps and centering apply to the whole group of children, not to each one.
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically, content = content)
}

/**
 * Focus-aware clickable box for the remote: [color] at rest, the control fill while [selected],
 * the accent fill with a foam ring while focused. [onFocus] runs when it gains focus and [onLong]
 * on a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Focusable(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onFocus: (() -> Unit)? = null,
    onLong: (() -> Unit)? = null,
    color: Color = Palette.card,
    padding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (focused) Palette.accent else if (selected) Palette.control else color, shape)
            .border(if (focused) BorderStroke(3.dp, Palette.foam) else BorderStroke(0.dp, Color.Transparent), shape)
            .onFocusChanged { if (it.isFocused != focused) { focused = it.isFocused; if (focused) onFocus?.invoke() } }
            .combinedClickable(onLongClick = onLong, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(padding),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/**
 * Box that reports whether focus is inside it to [content]; with [autofocus] it takes the
 * focus once when it first shows.
 */
@Composable
fun FocusGroup(requester: FocusRequester, autofocus: Boolean = false, content: @Composable (focused: Boolean) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    if (autofocus) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Box(Modifier.focusRequester(requester).onFocusChanged { focused = it.hasFocus }) { content(focused) }
}
