/*
 * Maps a locale to one of three app languages, with English as the fallback.
 */
package com.pellavel.chess.ui.i18n

import java.util.Locale

enum class AppLanguage {
    ZH,
    EN,
    JA,
    ;

    companion object {
        /**
         * Only the language code is compared, so zh_TW and zh_CN both give ZH, while fr or de give
         * EN.
         */
        fun from(locale: Locale = Locale.getDefault()): AppLanguage {
            val language = locale.language
            return when {
                language == "zh" -> ZH
                language == "ja" -> JA
                else -> EN
            }
        }
    }
}
