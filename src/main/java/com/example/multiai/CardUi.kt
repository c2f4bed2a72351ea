package com.example.multiai

// 每张卡片要显示：哪个模型、它的状态
data class CardUi(
    val providerId: String,
    val displayName: String,
    val state: CardState,
)
