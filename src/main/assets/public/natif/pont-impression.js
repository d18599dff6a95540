// Le pont d'impression, injecté au début de chaque page de la caisse :
// norvitroImpression.demander(methode, chemin, corps) → Promise de {statut, corps}.
(function () {
  var pont = window.norvitroImpression;
  if (!pont || pont.demander) return;
  var attente = {};
  var suivant = 1;
  pont.onmessage = function (e) {
    var r = JSON.parse(e.data);
    var fin = attente[r.id];
    if (!fin) return;
    delete attente[r.id];
    fin({ statut: r.statut, corps: r.corps });
  };
  pont.demander = function (methode, chemin, corps) {
    return new Promise(function (fin) {
      var id = suivant++;
      attente[id] = fin;
      pont.postMessage(JSON.stringify({
        id: id, methode: methode, chemin: chemin,
        corps: (corps == null || typeof corps === "string") ? (corps || "") : JSON.stringify(corps)
      }));
    });
  };
})();
