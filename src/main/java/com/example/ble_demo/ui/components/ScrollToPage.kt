package com.example.ble_demo.ui.components

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to [page]. */
suspend fun scrollToPage(pager: PagerState, page: Int) { pager.animateScrollToPage(page) }
