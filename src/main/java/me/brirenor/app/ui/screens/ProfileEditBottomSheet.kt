/*
 * Shows a bottom sheet for editing a user's nickname and avatar, plus a round avatar view used
 * inside it. The sheet keeps its own draft of the nickname and sends it to the view model only
 * when Save is pressed, which also closes the sheet. Each avatar action (tapping an emoji, picking
 * a gallery image, or restoring the default) goes to the view model straight away and leaves the
 * sheet open. ProfileAvatarCircle reads the avatar string in one of three ways: an emoji-prefixed
 * value is shown as text, any other non-blank value is decoded off the main thread as Base64 image
 * bytes, and a missing or undecodable value falls back to a default emoji.
 */
package me.brirenor.app.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.brirenor.app.R
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.cream
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel

/**
 * These are the choices in the emoji grid, and each one is passed unchanged to
 * updateProfileAvatarEmoji. The 24 entries fill four rows of the six-column grid.
 */
private val AvatarEmojiChoices = listOf(
    "😎", "😀", "🥳", "🤗", "🐼", "🐻", "🦊", "🐸", "🦄", "🐷",
    "💩", "🌟", "❤️", "🔥", "🌈", "🍀", "🧘", "💪", "🍌", "🥑",
    "☕", "🧋", "🎉", "✨",
)

/**
 * The avatar preview only reflects a change when the caller recomposes this sheet with a new
 * userProfile, because the sheet never stores the avatar itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileBottomSheet(
    userProfile: UserProfile,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The draft is remembered without a key, so it survives recomposition while the user is
    // typing.
    var nicknameState by remember { mutableStateOf(userProfile.nickname) }
    // When the profile's nickname changes, for example after a save is reflected back, the draft
    // is reset to it and any unsaved typing is replaced.
    LaunchedEffect(userProfile.nickname) { nicknameState = userProfile.nickname }

    // GetContent passes a null uri when the picker is cancelled, and in that case nothing happens.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Any exception from opening, decoding or updating is swallowed here, so a failed
                // pick leaves the avatar unchanged and shows no message.
                runCatching {
                    // openInputStream can return null, leaving bmp null so no update is made. The
                    // decode runs off the main thread.
                    val bmp = withContext(Dispatchers.IO) {
                        // The stream is closed by use once decoding finishes or throws.
                        context.contentResolver.openInputStream(uri)?.use { ins ->
                            BitmapFactory.decodeStream(ins)
                        }
                    }
                    // decodeStream returns null for data it cannot read as an image, which also
                    // ends the pick with no update.
                    if (bmp != null) viewModel.updateProfileAvatarFromBitmap(bmp)
                }
            }
        }
    }

    // The empty dragHandle lambda removes the default handle, so the close icon, a swipe down or a
    // tap outside the sheet dismisses it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = { },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
        ) {
            // The header row pushes the title and the close button to opposite edges.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(stringResource(R.string.profile_edit_title), fontSize = 18.sp, color = coffee, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close), tint = lightBrown)
                }
            }
            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Passing a null onClick makes the preview non-clickable here; avatar changes are
                // made through the controls below it.
                ProfileAvatarCircle(avatarUrl = userProfile.avatarUrl, size = 72.dp, onClick = null)
                Text(
                    stringResource(R.string.profile_edit_avatar_hint),
                    modifier = Modifier.weight(1f),
                    color = lightBrown,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(20.dp))

            Text(stringResource(R.string.nickname_label), color = lightBrown, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // Editing only changes the local draft; nothing reaches the view model until Save is
            // pressed.
            OutlinedTextField(
                value = nicknameState,
                onValueChange = { nicknameState = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = softGreen, focusedLabelColor = softGreen, cursorColor = softGreen,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // The draft is sent exactly as typed, including empty or whitespace-only text, because
            // no trimming or validation happens here.
            Button(
                onClick = {
                    viewModel.updateProfileNickname(nicknameState)
                    onDismiss()
                },
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = softGreen),
            ) { Text(stringResource(R.string.save_nickname), fontWeight = FontWeight.SemiBold) }

            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.avatar_emoji_title), fontSize = 14.sp, color = coffee, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // The fixed 200dp height bounds the lazy grid inside the Column, and any rows that do
            // not fit scroll within that area.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.height(200.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tile is square because of aspectRatio(1f), so its height follows the column
                // width.
                items(AvatarEmojiChoices) { em ->
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(cream)
                            .clickable { viewModel.updateProfileAvatarEmoji(em) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(em, fontSize = 26.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { galleryLauncher.launch("image/*") },
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = coffee, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.pick_from_gallery), color = coffee)
            }
            Spacer(Modifier.height(8.dp))
            // Restoring the default avatar delegates to the view model and keeps the sheet open,
            // like the other avatar actions.
            TextButton(onClick = { viewModel.clearProfileAvatar() }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.restore_default_avatar), color = lightBrown)
            }
        }
    }
}

// avatarUrl is either "emoji:<emoji>" or Base64-encoded image data.
@Composable
fun ProfileAvatarCircle(
    avatarUrl: String?,
    size: Dp,
    onClick: (() -> Unit)? = null,
) {
    // The emoji is taken from the text after the prefix, so a prefixed panda avatar yields "🐼". A
    // prefix with nothing after it gives null, which later falls back to the default emoji.
    val emojiPart = remember(avatarUrl) {
        if (!avatarUrl.isNullOrBlank() && avatarUrl.startsWith(UserRepository.AVATAR_PREFIX_EMOJI)) {
            avatarUrl.removePrefix(UserRepository.AVATAR_PREFIX_EMOJI).takeIf { it.isNotBlank() }
        } else null
    }
    // Both state values are keyed by avatarUrl, so a new avatar string starts from fresh state
    // instead of keeping the previous bitmap.
    var imageBitmap by remember(avatarUrl) { mutableStateOf<ImageBitmap?>(null) }
    var loadFailed by remember(avatarUrl) { mutableStateOf(false) }
    // The effect restarts whenever avatarUrl changes, which cancels any decode still running for
    // the old value.
    LaunchedEffect(avatarUrl) {
        imageBitmap = null
        loadFailed = false
        // Null, blank and emoji values skip decoding and leave imageBitmap null, so the text
        // branch below renders them.
        if (avatarUrl.isNullOrBlank() || avatarUrl.startsWith(UserRepository.AVATAR_PREFIX_EMOJI)) return@LaunchedEffect
        imageBitmap = withContext(Dispatchers.Default) {
            runCatching {
                // Base64.decode throws on malformed input, and runCatching turns that into a null
                // bitmap instead of a crash.
                val bytes = Base64.decode(avatarUrl, Base64.DEFAULT)
                // decodeByteArray returns null when the bytes are not a readable image, which also
                // ends in null.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                bmp?.asImageBitmap()
            }.getOrNull()
        }
        // loadFailed marks a non-emoji value that could not be turned into an image.
        if (imageBitmap == null) loadFailed = true
    }
    // The circle clip comes before the background and the click modifier, so both the white fill
    // and the ripple stay inside the circle.
    val ring = Modifier
        .size(size)
        .clip(CircleShape)
        .background(Color.White)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)

    Box(ring, contentAlignment = Alignment.Center) {
        val ib = imageBitmap
        // The image is drawn only when a decode succeeded; every other case shows text.
        if (ib != null && !loadFailed) {
            Image(
                bitmap = ib,
                contentDescription = stringResource(R.string.cd_avatar),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // A failed image decode has no emojiPart either, so it also shows the default emoji.
            val em = emojiPart ?: "😎"
            // The emoji is sized to about half the diameter, so a 72dp circle uses 72 × 0.48 =
            // 34.56sp.
            Text(em, fontSize = (size.value * 0.48f).sp)
        }
    }
}
