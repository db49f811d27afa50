// Sample mraid.js for the stand-in ad server: the few MRAID calls the sample ad makes.
(function () {
  var listeners = {};
  window.mraid = {
    getState: function () { return "default"; },
    isViewable: function () { return true; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    open: function (url) { window.location = url; }
  };
  window.addEventListener("load", function () { (listeners.ready || []).forEach(function (f) { f(); }); });
})();
