// IRAKUSA app mode, injected by ShellPlugin into the gateway's and the shop's pages after the
// globals window.__irakusaGatewayOrigin and window.__IRAKUSA_CSS.
(function () {
  if (window.__IRAKUSA_CSS) {
    var style = document.createElement('style');
    style.textContent = window.__IRAKUSA_CSS;
    var add = function () { (document.head || document.documentElement).appendChild(style); };
    if (document.documentElement) add(); else document.addEventListener('DOMContentLoaded', add);
  }

  // The download listener hands blob: and data: URLs here: only the page can read them, and the
  // plugin saves their bytes to Downloads.
  window.__irakusaSave = function (url, name) {
    return fetch(url)
      .then(function (response) { return response.blob(); })
      .then(function (blob) {
        return new Promise(function (resolve, reject) {
          var reader = new FileReader();
          reader.onload = function () { resolve(String(reader.result).split(',')[1] || ''); };
          reader.onerror = function () { reject(reader.error); };
          reader.readAsDataURL(blob);
        }).then(function (data) {
          return Capacitor.Plugins.IrakusaShell.saveFile({data: data, name: name, mime: blob.type});
        });
      });
  };
})();
