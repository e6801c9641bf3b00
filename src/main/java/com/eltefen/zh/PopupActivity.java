package com.eltefen.zh;

/**
 * The dictionary shown for copied text when SHOW_MEANING_AS_POPUP_ON_COPY is set.
 */
public class PopupActivity extends DictionaryActivity {
}
