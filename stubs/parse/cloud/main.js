// Stand-ins for the ride company's Cloud Code that the passenger app calls. Every answer is
// computed from the call's parameters and the stored rows (see ../seed.js for the rows).
const crypto = require('crypto');
const { haversineKm } = require('../geo');

const M = { useMasterKey: true };
const round2 = (x) => Math.round(x * 100) / 100;
const num = (v) => (v === undefined || v === null || v === '' ? NaN : Number(v));
const fail = (msg, code = Parse.Error.SCRIPT_FAILED) => { throw new Parse.Error(code, msg); };

// Google's encoded polyline format (what PolyUtil.decode reads).
function encodePolyline(points) {
  let out = '', prevLat = 0, prevLng = 0;
  const enc = (v) => {
    v = v < 0 ? ~(v << 1) : v << 1;
    let s = '';
    for (; v >= 0x20; v >>= 5) s += String.fromCharCode((0x20 | (v & 0x1f)) + 63);
    return s + String.fromCharCode(v + 63);
  };
  for (const [lat, lng] of points) {
    const a = Math.round(lat * 1e5), b = Math.round(lng * 1e5);
    out += enc(a - prevLat) + enc(b - prevLng);
    prevLat = a; prevLng = b;
  }
  return out;
}

// params: lat1, lng1, [lat2, lng2], [time, distance], [cupomId], clienteId, methodPaymentID.
// Road distance is taken as 1.3 x the straight line, at 30 km/h plus 2 min to start.
Parse.Cloud.define('fareEstimateNew', async ({ params }) => {
  const [lat1, lng1, lat2, lng2] = ['lat1', 'lng1', 'lat2', 'lng2'].map((k) => num(params[k]));
  if (!Number.isFinite(lat1) || !Number.isFinite(lng1)) fail('lat1 and lng1 are required');
  const hasDest = Number.isFinite(lat2) && Number.isFinite(lng2);
  let km = 0, min = 0;
  if (hasDest) {
    km = haversineKm(lat1, lng1, lat2, lng2) * 1.3;
    min = 2 + (km / 30) * 60;
  } else if (num(params.distance) >= 0 && num(params.time) >= 0) {
    km = num(params.distance); min = num(params.time);
  }
  const city = await new Parse.Query('Cidade').equalTo('status', true)
    .polygonContains('shape', new Parse.GeoPoint(lat1, lng1)).first(M);
  const client = params.clienteId &&
    await new Parse.Query('Cliente').get(String(params.clienteId), M).catch(() => null);
  const rows = await new Parse.Query('Servico').equalTo('ativo', true).ascending('ordem').find(M);

  const services = rows.map((s) => {
    if (s.get('manual')) return { service: s, manual: true };
    const r = (k) => Number(s.get(k)) || 0;
    const price = round2(Math.max(r('valorMinimo'), r('tarifaBase') + r('valorKm') * km + r('valorMinuto') * min));
    return { service: s, price: price.toFixed(2), finalPrice: price, fee: km.toFixed(2) };
  });
  const prices = services.filter((s) => !s.manual).map((s) => s.finalPrice);
  const result = {
    price: (prices.length ? Math.min(...prices) : 0).toFixed(2),
    distance: round2(km),
    time: Math.round(min),
    hasToll: false,
    pending: client ? Number(client.get('pendencia')) || 0 : 0,
    services,
  };
  if (city) result.city = city.id;
  if (hasDest) result.polyline = encodePolyline([[lat1, lng1], [lat2, lng2]]);
  return result;
});

// params: driverID. Result: the Taxista row (nome, celular, foto, localizacao, avaliacao, ...).
Parse.Cloud.define('getDriver', async ({ params }) => {
  if (!params.driverID) fail('driverID is required');
  return new Parse.Query('Taxista').get(String(params.driverID), M);
});

// params: userId. Result: a random one-use token (String) kept in CardToken for validCard.
Parse.Cloud.define('requestToken', async ({ params }) => {
  if (!params.userId) fail('userId is required');
  const token = crypto.randomBytes(16).toString('hex');
  const row = new Parse.Object('CardToken', { token, userId: String(params.userId), used: false });
  row.setACL(new Parse.ACL()); // master key only
  await row.save(null, M);
  return token;
});

// params: clientId, cardHash, cpf, token. The token is accepted once, within 15 minutes.
Parse.Cloud.define('validCard', async ({ params }) => {
  const { clientId, cardHash, cpf, token } = params;
  if (!clientId || !cardHash) fail('clientId and cardHash are required');
  if (cpf && String(cpf).replace(/\D/g, '').length !== 11) fail('CPF inválido');
  const row = token && await new Parse.Query('CardToken')
    .equalTo('token', String(token)).equalTo('used', false).first(M);
  if (!row || Date.now() - row.createdAt.getTime() > 15 * 60e3) fail('Token inválido ou já usado');
  row.set({ used: true, clientId: String(clientId) });
  await row.save(null, M);
  return { valid: true, clientId, validatedAt: new Date().toISOString() };
});

// params: clientId. Captures the client's pending amount (Cliente.pendencia) and clears it.
Parse.Cloud.define('capturePaymentPendent', async ({ params }) => {
  if (!params.clientId) fail('clientId is required');
  const client = await new Parse.Query('Cliente').get(String(params.clientId), M);
  const captured = Number(client.get('pendencia')) || 0;
  if (captured > 0) {
    client.set('pendencia', 0);
    await client.save(null, M);
  }
  return { captured, pending: 0 };
});

// params: pacote, hashkey. Result: the Integracao row's smsAPI, payment and integrations.
Parse.Cloud.define('getIntegrationsConfig', async ({ params }) => {
  const row = await new Parse.Query('Integracao').equalTo('pacote', String(params.pacote || '')).first(M);
  if (!row) fail('Unknown package', Parse.Error.OBJECT_NOT_FOUND);
  const hashkeys = row.get('hashkeys') || [];
  if (hashkeys.length && !hashkeys.includes(params.hashkey)) fail('Unknown app signature');
  return { smsAPI: row.get('smsAPI'), payment: row.get('payment'), integrations: row.get('integrations') };
});

// params: clientId, lat, lng, address. Result: the active Promocao rows of the active city whose
// shape contains the point; none outside every city.
Parse.Cloud.define('searchPromotions', async ({ params }) => {
  const lat = num(params.lat), lng = num(params.lng);
  if (!params.clientId || !Number.isFinite(lat) || !Number.isFinite(lng)) fail('clientId, lat and lng are required');
  const city = await new Parse.Query('Cidade').equalTo('status', true)
    .polygonContains('shape', new Parse.GeoPoint(lat, lng)).first(M);
  if (!city) return [];
  return new Parse.Query('Promocao').equalTo('ativo', true).equalTo('cidade', city).find(M);
});

// Sign-in: whether a phone (digits only) belongs to a passenger (Cliente.telefone) or a driver
// (Taxista.telefone). Answers { client, driver }.
Parse.Cloud.define('checkPhone', async ({ params }) => {
  const phone = String(params.phone || '');
  if (!phone) fail('phone is required');
  const client = await new Parse.Query('Cliente').equalTo('telefone', phone).first(M);
  const driver = await new Parse.Query('Taxista').equalTo('telefone', phone).first(M);
  return { client: !!client, driver: !!driver };
});

// Password recovery, step 1: a 6-digit code for the passenger with this phone, valid 15 minutes
// (the SMS that would carry it is not sent here; the code is stored in PasswordCode).
Parse.Cloud.define('requestPasswordCode', async ({ params }) => {
  const phone = String(params.phone || '');
  const user = await new Parse.Query(Parse.User).equalTo('username', phone).first(M);
  if (!user) fail('Unknown phone', Parse.Error.OBJECT_NOT_FOUND);
  const row = new Parse.Object('PasswordCode');
  row.setACL(new Parse.ACL());
  await row.save({ phone, code: String(crypto.randomInt(100000, 1000000)), used: false }, M);
  return true;
});

// Password recovery, step 2: the newest unused code of the phone sets the new password.
Parse.Cloud.define('resetPassword', async ({ params }) => {
  const phone = String(params.phone || ''), password = String(params.password || '');
  const row = await new Parse.Query('PasswordCode').equalTo('phone', phone).equalTo('used', false)
    .descending('createdAt').first(M);
  if (!row || row.get('code') !== String(params.code) || Date.now() - row.createdAt > 15 * 60000) {
    fail('Invalid code', Parse.Error.VALIDATION_ERROR);
  }
  if (password.length < 6) fail('Password too short', Parse.Error.PASSWORD_MISSING);
  const user = await new Parse.Query(Parse.User).equalTo('username', phone).first(M);
  await user.save({ password }, M);
  await row.save({ used: true }, M);
  return true;
});

// Sign-up: whether a value is already registered. params: field (cpf | email | referrer), input,
// app ("client": the passengers, Cliente). A referrer is the objectId of a passenger or a driver.
Parse.Cloud.define('checkExists', async ({ params }) => {
  const { field } = params, input = String(params.input || '');
  if (field === 'referrer') {
    const client = await new Parse.Query('Cliente').equalTo('objectId', input).first(M);
    return !!client || !!(await new Parse.Query('Taxista').equalTo('objectId', input).first(M));
  }
  if (field !== 'cpf' && field !== 'email') fail('Unknown field');
  return !!(await new Parse.Query(params.app === 'client' ? 'Cliente' : 'Taxista').equalTo(field, input).first(M));
});

// Phone confirmation, step 1: a 6-digit code for the phone (digits only), valid 15 minutes (the
// SMS that would carry it is not sent here; the code is stored in SmsCode, master key only).
Parse.Cloud.define('sendSmsCode', async ({ params }) => {
  const phone = String(params.phone || '');
  if (!/^\d{10,11}$/.test(phone)) fail('Invalid phone', Parse.Error.VALIDATION_ERROR);
  const row = new Parse.Object('SmsCode');
  row.setACL(new Parse.ACL());
  await row.save({ phone, code: String(crypto.randomInt(100000, 1000000)), used: false }, M);
  return true;
});

// Phone confirmation, step 2: the newest unused code of the phone confirms it, once.
Parse.Cloud.define('confirmSmsCode', async ({ params }) => {
  const phone = String(params.phone || '');
  const row = await new Parse.Query('SmsCode').equalTo('phone', phone).equalTo('used', false)
    .descending('createdAt').first(M);
  if (!row || row.get('code') !== String(params.code) || Date.now() - row.createdAt > 15 * 60000) {
    fail('Invalid code', Parse.Error.VALIDATION_ERROR);
  }
  await row.save({ used: true }, M);
  return true;
});

// Coupons (Cupom rows): codigo, descricao, ativo, cidade (Cidade pointer), validade (Date,
// optional), limite (uses allowed, optional) and usos (uses so far), isLimitedByDestinations.
// The city is params.cityId, else the client's stored city, else the active city at lat/lng.
async function couponCityId({ cityId, clientId, lat, lng }) {
  if (cityId) return String(cityId);
  const client = clientId && await new Parse.Query('Cliente').get(String(clientId), M).catch(() => null);
  if (client && client.get('cidade')) return client.get('cidade').id;
  if (!Number.isFinite(num(lat)) || !Number.isFinite(num(lng))) return null;
  const city = await new Parse.Query('Cidade').equalTo('status', true)
    .polygonContains('shape', new Parse.GeoPoint(num(lat), num(lng))).first(M);
  return city ? city.id : null;
}
const couponUsable = (c, cityId) => c.get('ativo') === true && !!c.get('cidade') && c.get('cidade').id === cityId &&
  (!c.get('validade') || c.get('validade') > new Date()) &&
  (c.get('limite') == null || (Number(c.get('usos')) || 0) < Number(c.get('limite')));

// params: clientId, lat, lng, cityId. Result: the usable coupons of the city.
Parse.Cloud.define('queryCouponsActive', async ({ params }) => {
  const cityId = await couponCityId(params);
  const rows = await new Parse.Query('Cupom').equalTo('ativo', true).find(M);
  return rows.filter((c) => couponUsable(c, cityId));
});

// params: clientId, lat, lng, cityId, code. Result: the coupon row; SCRIPT_FAILED when unusable.
Parse.Cloud.define('validateCoupon', async ({ params }) => {
  if (!params.code) fail('code is required');
  const cityId = await couponCityId(params);
  const coupon = await new Parse.Query('Cupom').equalTo('codigo', String(params.code)).first(M);
  if (!coupon || !couponUsable(coupon, cityId)) fail('Cupom inválido ou expirado');
  return coupon;
});

// params: rideId, sessionToken. The passenger's cancellation: the ride must be the session's
// client's and not started yet; its status becomes canceled by the passenger (aapmkArN20).
const CANCELABLE = ['M2YecU8abR', '49HuGlt2rr', 'EpPJexDAQe', 'CCS09FHyJe', 'aapmkArN20'];
Parse.Cloud.define('cancelRide', async ({ params }) => {
  const session = params.sessionToken &&
    await new Parse.Query('_Session').equalTo('sessionToken', String(params.sessionToken)).first(M);
  if (!session) fail('Sessão inválida', Parse.Error.INVALID_SESSION_TOKEN);
  const ride = await new Parse.Query('Corrida').include('cliente').get(String(params.rideId), M).catch(() => null);
  const owner = ride && ride.get('cliente') && ride.get('cliente').get('user');
  if (!owner || owner.id !== session.get('user').id) fail('Corrida não encontrada', Parse.Error.OBJECT_NOT_FOUND);
  if (!CANCELABLE.includes(ride.get('status') && ride.get('status').id)) fail('A corrida não pode mais ser cancelada');
  ride.set('status', Parse.Object.extend('StatusCorrida').createWithoutData('aapmkArN20'));
  await ride.save(null, M);
  return { rideId: ride.id, status: 'aapmkArN20' };
});

// The company's checks on a new ride request (Corrida), failing with the codes the app handles:
// 209 no such client, 266 client blocked, 303 CPF required (configsClient.requireCpf of the
// Central or of the ride's city) and missing, 666 unpaid debt (the message is the amount),
// 201 credits asked (paymentVariation) with no credits in the client's wallet.
Parse.Cloud.beforeSave('Corrida', async ({ object, original }) => {
  if (original) return;
  const ref = object.get('cliente');
  const client = ref && await new Parse.Query('Cliente').include('wallet').get(ref.id, M).catch(() => null);
  if (!client) fail('Cliente não encontrado', 209);
  if (client.get('bloqueado')) fail('Cliente bloqueado', 266);
  const cfg = async (o) => (o && (await o.fetch(M).catch(() => null))?.get('configsClient')) || {};
  const requireCpf = { ...(await cfg(object.get('central'))), ...(await cfg(object.get('city'))) }.requireCpf;
  if (requireCpf && !client.get('cpf')) fail('CPF obrigatório', 303);
  const pending = Number(client.get('pendencia')) || 0;
  if (pending > 0) fail(String(pending), 666);
  const wallet = client.get('wallet');
  if (object.get('paymentVariation') && !(wallet && Number(wallet.get('creditos')) > 0)) fail('Sem créditos', 201);
});
