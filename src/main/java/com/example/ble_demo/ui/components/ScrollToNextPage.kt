package com.example.ble_demo.ui.components

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the page after the current one. */
suspend fun scrollToNextPage(pager: PagerState) {
    // The target counts from currentPage, so mid-animation calls step from it.
    pager.animateScrollToPage(pager.currentPage + 1)
}
