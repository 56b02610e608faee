/* Shared script of the pages: small wrappers for the bridge calls they share
   (androidInterFace, see helpers/helper_webview.java JavascriptConnections), a text escape and the
   helpers their lists and forms share.
   app_data(sql, values)              rows of a full SELECT, as a list of objects
   app_data(table, where, orderby, values)    rows of a table ("where" and "orderby" may be "")
                                      (values: the list bound to the ?s of the SQL, may be left out)
   app_extra(key)                     an extra the screen was started with, "" when missing
   app_open(view, values)             trigger_activity(view, JSON of values)
   app_setting(name)                  an app setting (app_settings), "" when missing
   app_notify(sound, ms)              notify sound 1..4 and, when ms is given, a vibration of ms milliseconds
   app_text(key, fallback)            the text of the user's language (synced by sync_language)
   app_esc(text)                      text made safe for innerHTML
   app_join(texts, separator)         the texts that are not empty, joined
   app_date_time(time)                "dd.mm.yyyy hh:mm" of a time in seconds (or of a Date)
   app_changed(value)                 true when the rows a page loaded differ from the last ones
   app_options(select, rows, key, selected)   an option per row (value row[key], text row.name)
   app_position(done, failed)         the device's position
   list_search, list_search_init      the search of the list pages (called by Java), with app_found
   register_*                         the register tag and register sensor pages */
var app_bridge = window.androidInterFace || null;
var app_lang_cache = null;

function app_json(text, fallback) {
    try { var v = JSON.parse(text); return (v === null || v === undefined) ? fallback : v; } catch (e) { return fallback; }
}

function app_data(table, where, orderby, values) {
    if (!app_bridge) return [];
    if (where === undefined || where instanceof Array) return app_json(app_bridge.js_data_get("", table, "", JSON.stringify(where || [])), []);
    return app_json(app_bridge.js_data_get(table, where || "", orderby || "", JSON.stringify(values || [])), []);
}

function app_extra(key) {
    return app_bridge ? (app_bridge.js_extra_get(key) || "") : "";
}

function app_open(view, values) {
    if (app_bridge) app_bridge.trigger_activity(view, JSON.stringify(values || {}));
}

function app_setting(name) {
    try { return app_bridge ? (app_bridge.js_get_setting(name) || "") : ""; } catch (e) { return ""; }
}

/* A page that confirms a result: the notify sound (res/raw/notify_sound_1..4) and, when ms is given, a vibration */
function app_notify(sound, ms) {
    if (!app_bridge) return;
    app_bridge.js_notify_sound(sound);
    if (ms) app_bridge.js_notify_vibrate(ms);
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

/* The texts that are not empty, joined with the separator */
function app_join(texts, separator) {
    return texts.filter(function (t) { return t; }).join(separator);
}

/* Two digits of a number, for dates and times */
function app_two(n) { return (n < 10 ? "0" : "") + n; }

/* "dd.mm.yyyy hh:mm" of a time in seconds, or of a Date */
function app_date_time(time) {
    var d = time instanceof Date ? time : new Date(parseInt(time, 10) * 1000);
    return app_two(d.getDate()) + "." + app_two(d.getMonth() + 1) + "." + d.getFullYear() + " " + app_two(d.getHours()) + ":" + app_two(d.getMinutes());
}

/* The JSON of what the page loaded last: app_changed(value) is true (and keeps it) when value differs;
   a page's refresh() empties app_loaded_json to show its rows again */
var app_loaded_json = "";

function app_changed(value) {
    var json = JSON.stringify(value);
    if (json === app_loaded_json) return false;
    app_loaded_json = json;
    return true;
}

/* Fills a select with an option per row: value row[key], text row.name; selected where it equals "selected" */
function app_options(select, rows, key, selected) {
    var html = "";
    rows.forEach(function (row) {
        html += '<option value="' + app_esc(row[key]) + '"' + (String(row[key]) === String(selected) ? ' selected' : '') + '>' + app_esc(row.name) + '</option>';
    });
    select.innerHTML = html;
}

/* Asks for the device's position when the WebView can tell it: done(coords), or failed() */
function app_position(done, failed) {
    if (!navigator.geolocation) return;
    navigator.geolocation.getCurrentPosition(function (p) { done(p.coords); }, failed || function () {},
        {enableHighAccuracy: true, timeout: 15000, maximumAge: 60000});
}

/* The search of the list pages: Java calls list_search(text) while the user types and
   list_search_init() when the search opens; the page's render() shows the rows app_found keeps */
var app_search_text = "";

function list_search(text) {
    app_search_text = text || "";
    render();
}

function list_search_init() {
    list_search("");
}

/* True when the search is empty or the texts hold it (in any case) */
function app_found(texts) {
    return app_search_text === "" || texts.join(" ").toLowerCase().indexOf(app_search_text.toLowerCase()) >= 0;
}

/* Register tag and register sensor (view-register-tag.html, view-register-sensor.html): the form's
   selects come from the "clients" extra, the backend's answer, whose "clients" list holds each client
   with its sites and templates */
var register_clients = [];

function register_init() {
    var answer = app_json(app_extra("clients"), {});
    register_clients = answer.clients instanceof Array ? answer.clients : [];
    document.getElementById("number").value = app_extra("next_number");
    app_options(document.getElementById("client_id"), register_clients, "id", app_extra("last_client_id"));
    register_client_changed();
    // The new location is placed where it is registered, when the position is known
    app_position(function (coords) {
        document.getElementById("latitude").value = String(coords.latitude);
        document.getElementById("longitude").value = String(coords.longitude);
    });
}

function register_client_changed() {
    var id = document.getElementById("client_id").value;
    var client = register_clients.filter(function (c) { return String(c.id) === id; })[0] || {};
    app_options(document.getElementById("site_id"), [{id: "", name: ""}].concat(client.sites || []), "id", "");
    app_options(document.getElementById("template_id"), client.templates || [], "id", "");
}

/* The values of the named fields as the list of {input_name, value} that the done screen sends;
   null (and the message shown) while the number, the template or the location is empty */
function register_post_data(names) {
    var values = {};
    names.forEach(function (name) { values[name] = document.getElementById(name).value.trim(); });
    if (values.number === "" || values.template_id === "" || values.location === "") {
        document.getElementById("message").style.display = "block";
        return null;
    }
    return JSON.stringify(names.map(function (name) { return {input_name: name, value: values[name]}; }));
}

/* The register done pages: the saved form (the "post_data" extra, a list of {input_name, value})
   shown by its place and number */
function register_done_show() {
    var saved = {};
    var post_data = app_json(app_extra("post_data"), []);
    (post_data instanceof Array ? post_data : []).forEach(function (entry) { saved[entry.input_name] = entry.value; });
    document.getElementById("name").textContent = app_join([saved.facility, saved.location], " - ");
    document.getElementById("sub").textContent = saved.number || "";
}
