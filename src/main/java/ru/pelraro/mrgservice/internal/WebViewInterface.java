package ru.pelraro.mrgservice.internal;

/**
 * The screen (WebView dialog or Custom-Tab activity) that shows a web dialog; a controller closes it.
 */
public interface WebViewInterface {
    void dismiss();
}
