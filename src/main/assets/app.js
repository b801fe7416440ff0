// Injected by ChatAppWebViewClient into chat pages, after it fills in the placeholders: the room
// channels, this install's id and the chat base URL.
(function () {
  var app = window.fcnApp = {
    chatBasePath: "${chatBasePath}",
    channels: WHITELISTED_CHANNELS_JSON,
    uniqueId: UNIQUE_ID,
    baseChatUrl: BASE_CHAT_URL
  };
  // A link that leaves the chat is handed to the app, and the new window it asks for then opens
  // the link in another app.
  document.addEventListener("click", function (event) {
    var link = event.target.closest && event.target.closest("a[href]");
    if (!link || link.href.indexOf(app.baseChatUrl) === 0) return;
    event.preventDefault();
    MobileApp.setLinkToOpen(link.href);
    window.open(link.href, "_blank");
  }, true);
})();
