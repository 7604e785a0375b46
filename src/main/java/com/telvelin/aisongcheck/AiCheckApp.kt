/*
 * Draws the app's single screen with Compose from AiCheckViewModel. AiCheckApp sets a dark
 * Material theme and a centred column, then hands off to either Settings or Screen; Screen maps
 * each UiState to texts and buttons. User actions go back to the view model through saveApiKey,
 * checkNow or by setting showSettings, and the view model's ui, showSettings and storedKey are
 * only read here. KeyForm keeps its own draft text and visibility flag, so typing changes nothing
 * in the view model until Save is pressed.
 */
package com.telvelin.aisongcheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Secondary text and icons on the dark shell. */
internal val Muted = Color(0xFFA0A0AC)

/** The app's one screen: the settings while they are open, else the view of [AiCheckViewModel.ui]. */
@Composable
fun AiCheckApp(viewModel: AiCheckViewModel) {
    // The dark scheme is applied unconditionally, so the system's light or dark setting has no
    // effect on the screen.
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // spacedBy with CenterVertically puts 16 dp between children and centres the whole
            // group. safeDrawingPadding keeps the group clear of system bars and cutouts before
            // the extra 24 dp.
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Settings takes precedence over every UiState, so ui is not drawn while settings
                // are open. Clearing showSettings brings back whatever ui holds by then.
                if (viewModel.showSettings) Settings(viewModel) else Screen(viewModel, viewModel.ui)
            }
        }
    }
}

@Composable
private fun Screen(viewModel: AiCheckViewModel, state: UiState) {
    val context = LocalContext.current
    when (state) {
        UiState.NeedNotificationAccess -> {
            Title(stringResource(R.string.notification_access_title))
            Body(stringResource(R.string.notification_access_body))
            // SetupTest expects this to start the notification listener detail settings for
            // MediaNotificationListener.
            Button(onClick = { NotificationAccess.openSettings(context) }) {
                Text(stringResource(R.string.notification_access_button))
            }
        }
        UiState.NeedApiKey -> {
            Title(stringResource(R.string.api_key_title))
            Body(stringResource(R.string.api_key_body))
            // The key screen starts from an empty field, while Settings is seeded with storedKey.
            // Both save through saveApiKey, which decides whether the screen moves on: SetupTest
            // expects a seven-character key to leave it up.
            KeyForm("", viewModel::saveApiKey)
        }
        UiState.ReadingTrack -> Body(stringResource(R.string.checking_track))
        is UiState.AskingGrok -> {
            Body(stringResource(R.string.asking_grok))
            TrackLines(state.track)
        }
        is UiState.Result -> {
            // percent is the resource's format argument, so text(R.string.percent_ai, n) in the
            // tests matches this line exactly.
            Text(stringResource(R.string.percent_ai, state.percent), style = MaterialTheme.typography.displayMedium)
            TrackLines(state.track)
            CheckAgain(viewModel)
        }
        is UiState.Empty -> {
            Title(state.message)
            Body(state.detail)
            CheckAgain(viewModel)
        }
        is UiState.Error -> {
            Body(state.message)
            CheckAgain(viewModel)
            // Only errors that set canOpenSettings offer this button. CheckTest expects the
            // rejected-key error to be one of them.
            if (state.canOpenSettings) {
                OutlinedButton(onClick = { viewModel.showSettings = true }) { Text(stringResource(R.string.settings)) }
            }
        }
    }
}

@Composable
private fun Settings(viewModel: AiCheckViewModel) {
    Title(stringResource(R.string.settings))
    KeyForm(viewModel.storedKey, viewModel::saveApiKey)
    TextButton(onClick = { viewModel.showSettings = false }) { Text(stringResource(R.string.close)) }
}

/** The API key field, hidden until its trailing icon is tapped, and Save. */
@Composable
private fun KeyForm(initial: String, onSave: (String) -> Unit) {
    // remember has no key, so initial seeds the field only on first composition, and a later
    // change to storedKey does not overwrite the draft. Leaving and reopening Settings starts over
    // from storedKey.
    var key by remember { mutableStateOf(initial) }
    // The flag is kept as a State object, not a delegate, so the same flag can be passed to
    // ApiKeyVisibilityIcon. It starts hidden each time the form enters composition.
    val visible = remember { mutableStateOf(false) }
    // The transformation only changes what is drawn: key always holds the real text, and the icon
    // button flips visible to switch between masked and plain display.
    OutlinedTextField(
        value = key,
        onValueChange = { key = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.api_key_hint)) },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = { visible.value = !visible.value }) { ApiKeyVisibilityIcon(visible) } },
    )
    // The draft is passed exactly as typed, with no trimming here.
    Button(onClick = { onSave(key) }) { Text(stringResource(R.string.api_key_save)) }
}

@Composable
private fun TrackLines(track: Track) {
    Title(track.title)
    Body(track.displayArtist)
}

@Composable
private fun CheckAgain(viewModel: AiCheckViewModel) {
    Button(onClick = viewModel::checkNow) { Text(stringResource(R.string.check_again)) }
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
}

@Composable
private fun Body(text: String) {
    Text(text, color = Muted, textAlign = TextAlign.Center)
}
