package com.zalravia.downgrader.presentation.ui.component

/**
 * File-private: code outside this file cannot reference these positions.
 */
private enum class CardSegmentPosition { Only, First, Middle, Last }
