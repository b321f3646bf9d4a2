// Funcoes comuns das paginas do MK SAC
function param(nome) {
    var m = new RegExp('[?&]' + nome + '=([^&]*)').exec(location.search);
    return m ? decodeURIComponent(m[1]) : '';
}

function valor(id) {
    return document.getElementById(id).value;
}

function mostrar(id, texto) {
    document.getElementById(id).textContent = texto;
}
