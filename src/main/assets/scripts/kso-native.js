// The page's side of the JS bridge: native.request(id, action, JSON text) sends a call, and the
// app answers through window.__kso_native_invoke({id, stat, data, message}).
(function () {
  if (window.__kso_native_invoke) {
    return;
  }
  var calls = {};
  var seq = 0;

  window.__kso_native_invoke = function (result) {
    var call = calls[result.id];
    if (!call) {
      return;
    }
    delete calls[result.id];
    if (result.stat === 'ok') {
      call.resolve(result.data);
    } else {
      call.reject(result);
    }
  };

  // Calls the app's action with params; the Promise settles with the app's answer.
  window.__kso_native_request = function (action, params) {
    return new Promise(function (resolve, reject) {
      var id = 'kso' + (++seq) + '_' + Date.now();
      calls[id] = {resolve: resolve, reject: reject};
      native.request(id, action, JSON.stringify(params || {}));
    });
  };
})();
