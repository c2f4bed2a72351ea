/*
 * Retrofit suspend call that POSTs an OpenAIBody to chat/completions and decodes the reply as
 * OpenAIResp.
 */
package com.example.multiai.data.api

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface OpenAIApi {
    @POST("chat/completions")
    suspend fun chat(
        @Header("Authorization") auth: String,
        @Body body: OpenAIBody
    ): OpenAIResp
}
