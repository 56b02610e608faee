/* Shared script of the pages: small wrappers for the bridge calls they share
   (androidInterFace, see helpers/helper_webview.java JavascriptConnections) and a text escape.
   app_data(sql)                      rows of a full SELECT, as a list of objects
   app_data(table, where, orderby)    rows of a table ("where" and "orderby" may be "")
   app_extra(key)                     an extra the screen was started with, "" when missing
   app_open(view, values)             trigger_activity(view, JSON of values)
   app_text(key, fallback)            the text of the user's language (synced by sync_language)
   app_esc(text)                      text made safe for innerHTML */
var app_bridge = window.androidInterFace || null;
var app_lang_cache = null;

function app_json(text, fallback) {
    try { var v = JSON.parse(text); return (v === null || v === undefined) ? fallback : v; } catch (e) { return fallback; }
}

function app_data(table, where, orderby) {
    if (!app_bridge) return [];
    if (where === undefined) return app_json(app_bridge.js_data_get("", table, ""), []);
    return app_json(app_bridge.js_data_get(table, where || "", orderby || ""), []);
}

function app_extra(key) {
    return app_bridge ? (app_bridge.js_extra_get(key) || "") : "";
}

function app_open(view, values) {
    if (app_bridge) app_bridge.trigger_activity(view, JSON.stringify(values || {}));
}

function app_text(key, fallback) {
    if (app_lang_cache === null) {
        try { app_lang_cache = app_json(app_bridge.js_language_get(), {}); } catch (e) { app_lang_cache = {}; }
    }
    var text = app_lang_cache[key];
    return (text === undefined || text === null || text === "") ? (fallback === undefined ? key : fallback) : String(text);
}

function app_esc(text) {
    return String(text === undefined || text === null ? "" : text)
        .replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;")
        .replace(/"/g, "&quot;").replace(/'/g, "&#39;");
}

/* Fills every element with a data-lang attribute with its text. */
function app_texts_apply() {
    var items = document.querySelectorAll("[data-lang]");
    for (var i = 0; i < items.length; i++) {
        items[i].textContent = app_text(items[i].getAttribute("data-lang"), items[i].textContent);
    }
}
