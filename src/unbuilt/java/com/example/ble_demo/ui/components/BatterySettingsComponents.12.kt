/*
 * Thin accessors that read or overwrite a caller-owned MutableState, so any composable observing
 * that state sees the change.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.MutableState

// Small private helpers that read and write the compose state behind the equalization toggle, the charge target
// field, the inline current field and the parameter input field.

private fun equalizationChecked(state: MutableState<Boolean>): Boolean {
    // Reading value during composition makes the caller observe this state.
    return state.value
}

private fun setEqualizationChecked(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

/**
 * Text is stored as given, with no trimming or checks, so an empty string clears the field.
 */
private fun setChargeTargetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInlineCurrentText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setParameterInputText(state: MutableState<String>, value: String) {
    state.value = value
}
