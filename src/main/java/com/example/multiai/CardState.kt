package com.example.multiai

// 单个模型卡片的 UI 状态
sealed interface CardState {
    /**
     * Loading carries no payload, so one shared instance serves every card.
     */
    data object Loading : CardState               // 请求已发出，数据还没回来
    data class Streaming(val text: String) : CardState // 流式进行中：已累积的文字
    data class Answer(val text: String, val elapsedMs: Long) : CardState // 完成
    data class Error(val msg: String) : CardState // 失败
}
