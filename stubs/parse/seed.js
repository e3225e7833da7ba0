// Creates (or updates in place) the rows the app expects, by fixed objectId, through the REST API
// with the master key. Safe to run any number of times.
const env = process.env;
const url = env.PARSE_SERVER_URL || `http://127.0.0.1:${env.PORT || 1337}/parse`;
const headers = {
  'X-Parse-Application-Id': env.PARSE_APP_ID || 'mobapps-client',
  'X-Parse-Master-Key': env.PARSE_MASTER_KEY || 'local-master-key',
  'Content-Type': 'application/json',
};
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });
const box = (lat1, lng1, lat2, lng2) =>
  ({ __type: 'Polygon', coordinates: [[lat1, lng1], [lat1, lng2], [lat2, lng2], [lat2, lng1]] });

const rows = [];
const add = (className, objectId, fields) => rows.push({ className, objectId, fields });

// config/RideStatus.java statusKeyC..K, in ride order.
[['M2YecU8abR', 'Procurando motorista', 'SEARCHING'], ['49HuGlt2rr', 'Aceita', 'ACCEPTED'],
  ['EpPJexDAQe', 'Motorista a caminho', 'ON_THE_WAY'], ['CCS09FHyJe', 'Motorista no local', 'DRIVER_ARRIVED'],
  ['sp1JBbkfjX', 'Em andamento', 'STARTED'], ['lEHKk0ancS', 'Finalizada', 'FINISHED'],
  ['aapmkArN20', 'Cancelada pelo passageiro', 'CANCELED_BY_CLIENT'],
  ['izYkuxbKPb', 'Cancelada pelo motorista', 'CANCELED_BY_DRIVER'], ['vuPNvd4AHz', 'Expirada', 'EXPIRED'],
].forEach(([id, nome, codigo], i) => add('StatusCorrida', id, { nome, codigo, ordem: i + 1 }));

// client/PaymentMethod.kt ids.
[['f42a780b3c', 'Pix'], ['KKmNHsKvow', 'Dinheiro'], ['QPwr0Un2Qr', 'Cartão de débito'],
  ['Au76Z7CsIT', 'Cartão de crédito'], ['VD5cfPDBvE', 'Pagamento no app'], ['qJ6dyVVMcC', 'Voucher'],
].forEach(([id, nome], i) => add('MetodosPagamento', id, { nome, status: true, ordem: i + 1 }));

const contactInfo = { email: 'suporte@example.com', phoneNumber: '+553133330000', isWhatsapp: true };
add('Central', 'Bzc5xKObIS', {
  nome: 'Central Belo Horizonte', contactPhone: '+553133330000', offlineMode: false,
  driverRatingEnabled: true, rideHistoryEnabled: true, serviceEnabled: true, termsAccepted: true,
  polylineVisibility: true, surgeEnabled: false, showDriveRouteForm: false, serviceTypes: ['RIDE'],
  realTime: { active: false }, updateApp: { client: { version: 1, type: 'reminder' } },
  configsClient: {
    promoEnabled: true, showSupport: true, showTutorial: true, notificationsEnabled: true,
    trackingEnabled: true, supportChatEnabled: false, tipsEnabled: false, requireVerification: false,
    waitingEnabled: true, chatEnabled: true, blackListEnabled: true, requireLogin: false,
    allowCancel: true, offlineMode: false, requireSignup: false, contactName: 'Central BH',
    blackListDriverEnable: true, favoriteListDriverEnable: true, showSpotlight: false,
    preApproveRegistration: true, showQRCODEOfflineRide: false, contactInfo,
    rateCancel: { active: true, value: 5, time: 5 },
    termLink: { privacy: { url: 'https://example.com/privacidade' }, use: { url: 'https://example.com/termos' } },
  },
});

add('Estado', 'mgEstado01', { nome: 'Minas Gerais', sigla: 'MG', status: true });
add('Cidade', 'bhCidade01', {
  nome: 'Belo Horizonte', estado: ptr('Estado', 'mgEstado01'), status: true,
  paymentMethods: ['KKmNHsKvow', 'Au76Z7CsIT', 'f42a780b3c', 'VD5cfPDBvE'],
  configsClient: { tipsEnabled: true, contactInfo }, shape: box(-19.78, -44.06, -20.04, -43.86),
});
add('Cidade', 'ctCidade02', {
  nome: 'Contagem', estado: ptr('Estado', 'mgEstado01'), status: true, paymentMethods: ['KKmNHsKvow'],
  configsClient: { tipsEnabled: false }, shape: box(-19.84, -44.20, -20.00, -44.06),
});

add('Cidade', 'btCidade03', {
  nome: 'Betim', estado: ptr('Estado', 'mgEstado01'), status: true, paymentMethods: ['KKmNHsKvow'],
  configsClient: { requireCpf: true }, shape: box(-19.90, -44.30, -20.02, -44.20),
});

add('Servico', 'svcCarro01', {
  nome: 'Carro', description: 'Carro para até 4 passageiros', ativo: true, ordem: 1,
  tipo: { tipo: 'RIDE', veiculo: 'CAR' }, tarifaBase: 4.5, valorKm: 1.9, valorMinuto: 0.35, valorMinimo: 8,
});

// The sample driver signs in with its phone (digits, as passengers' phones) and password motorista1.
add('_User', 'usMotor001', { username: '31988887777', password: 'motorista1' });
add('Taxista', 'txMotor001', {
  nome: 'Carlos Alberto', sobrenome: 'Souza', celular: '+5531988887777', telefone: '31988887777',
  user: ptr('_User', 'usMotor001'), ACL: { '*': { read: true }, usMotor001: { read: true, write: true } },
  email: 'carlos.souza@example.com', cpf: '52998224725', placa: 'QWE1A23', modeloMoto: 'Fiat Argo',
  cor_carro: 'Prata', numero_alvara: 'BH-10234', localizacao: geo(-19.9305, -43.9372),
  avaliacao: { averageDriver: 4.8, total: 120 }, cidade: ptr('Cidade', 'bhCidade01'), servico: ptr('Servico', 'svcCarro01'),
});

add('Integracao', 'intApp0001', {
  pacote: 'com.mobapps.client.like', hashkeys: [], smsAPI: { active: false }, payment: { status: '1' },
  integrations: { flurry: { keyClientAndroid: 'LOCALFLURRYKEY0000000' }, facebook: { facebookApiKey: '100000000000001' } },
});

// A promotion of the Belo Horizonte city, offered on the main screen (searchPromotions).
add('Promocao', 'promoBH0001', {
  nome: 'Primeira corrida', descricao: '10% de desconto na sua corrida', ativo: true, desconto: 10,
  cidade: ptr('Cidade', 'bhCidade01'), isLimitedByDestinations: false,
});
// Coupons of ui/coupons (Cupom rows, see cloud/main.js); Ouro Preto has none.
add('Cidade', 'opCidade03', {
  nome: 'Ouro Preto', estado: ptr('Estado', 'mgEstado01'), status: true, paymentMethods: ['KKmNHsKvow'],
  shape: box(-20.30, -43.60, -20.45, -43.40),
});
const bh = ptr('Cidade', 'bhCidade01');
add('Cupom', 'cpBemVindo', { codigo: 'BEMVINDO10', descricao: '10% na primeira corrida', ativo: true, cidade: bh });
add('Cupom', 'cpDestino1', { codigo: 'AEROPORTO', descricao: 'R$ 15 para o aeroporto', ativo: true, cidade: bh,
  isLimitedByDestinations: true });
add('Cupom', 'cpInativo1', { codigo: 'INATIVO', descricao: 'Encerrado', ativo: false, cidade: bh });
add('Cupom', 'cpEsgotado', { codigo: 'ESGOTADO', descricao: 'Esgotado', ativo: true, cidade: bh, limite: 10, usos: 10 });
add('Cupom', 'cpVencido1', { codigo: 'VENCIDO', descricao: 'Vencido', ativo: true, cidade: bh,
  validade: { __type: 'Date', iso: '2020-01-01T00:00:00.000Z' } });
add('Cupom', 'cpContagem', { codigo: 'CONTAGEM5', descricao: 'R$ 5 em Contagem', ativo: true,
  cidade: ptr('Cidade', 'ctCidade02') });
// Ride-help questions (client/QuestionRepository): the key names the app's text ride_help_<key>.
[['hqCancFee1', 'review_my_cancellation_fee'], ['hqLostItm1', 'lost_item'],
  ['hqDriver01', 'driver_behavior'], ['hqCharge01', 'wrong_charge'],
].forEach(([id, key], i) => add('PerguntaAjuda', id, { key, ordem: i + 1 }));

async function call(method, path, body) {
  const res = await fetch(url + path, { method, headers, body: JSON.stringify(body) });
  return { status: res.status, json: await res.json() };
}

async function main() {
  for (const { className, objectId, fields } of rows) {
    let r = await call('POST', `/classes/${className}`, { objectId, ...fields });
    // An existing id: 137 (DUPLICATE_VALUE), which the server answers as 203 for a _User.
    if (r.json.code === 137 || r.json.code === 203) r = await call('PUT', `/classes/${className}/${objectId}`, fields);
    if (r.status >= 300) throw new Error(`${className}/${objectId}: ${JSON.stringify(r.json)}`);
  }
  console.log(`seeded ${rows.length} rows`);
}

main().catch((e) => { console.error(e.message); process.exit(1); });
