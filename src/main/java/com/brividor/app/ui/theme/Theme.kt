/*
 * Wraps app content in the default Material 3 theme.
 */
package com.brividor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BriviDorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
