// Local stand-in backend for the passenger app: a real Parse Server over PostgreSQL (cloud code in
// cloud/main.js) plus the outside endpoints the app names: LocationIQ reverse geocoding
// (/v1/reverse.php, nearest place of ../places.json) and the ride-help page (/public/web/).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { haversineKm } = require('./geo');

const env = process.env;
const port = Number(env.PORT || 1337);
const serverURL = env.PARSE_SERVER_URL || `http://127.0.0.1:${port}/parse`;
const data = require('../places.json');

async function main() {
  const parse = new ParseServer({
    databaseURI: env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
    appId: env.PARSE_APP_ID || 'mobapps-client',
    clientKey: env.PARSE_CLIENT_KEY || 'mobapps-client-key',
    masterKey: env.PARSE_MASTER_KEY || 'local-master-key',
    serverURL,
    cloud: path.join(__dirname, 'cloud/main.js'),
    filesAdapter: new FSFilesAdapter(),
    allowCustomObjectId: true,
    allowClientClassCreation: true,
    // The sign-up uploads the passenger's photo before the passenger's user exists.
    fileUpload: { enableForPublic: true },
    logLevel: env.PARSE_LOG_LEVEL || 'warn',
  });
  await parse.start();

  const app = express();
  app.use('/parse', parse.app);
  app.use('/public', express.static(path.join(__dirname, 'public')));

  // LocationIQ reverse geocoding: the nearest known place, in LocationIQ's JSON shape.
  app.get('/v1/reverse.php', (req, res) => {
    const lat = parseFloat(req.query.lat), lon = parseFloat(req.query.lon);
    if (!Number.isFinite(lat) || !Number.isFinite(lon)) {
      return res.status(400).json({ error: 'Invalid Request' });
    }
    let best = null, bestKm = Infinity;
    data.places.forEach((p, i) => {
      const km = haversineKm(lat, lon, p.lat, p.lon);
      if (km < bestKm) { best = { ...p, id: i + 1 }; bestKm = km; }
    });
    const address = {
      house_number: best.house_number || undefined, road: best.road, suburb: best.suburb,
      city: data.city, state: data.state, postcode: best.postcode,
      country: data.country, country_code: data.country_code,
    };
    // A place with no street (a lake, a park) has a name but no address object in the reply.
    const parts = [best.road || best.name, best.house_number, best.suburb, data.city, data.state, best.postcode, data.country];
    res.json({
      place_id: String(best.id), licence: 'Local stand-in data', osm_type: 'way', osm_id: String(best.id),
      lat: String(best.lat), lon: String(best.lon),
      display_name: parts.filter(Boolean).join(', '),
      address: best.road ? address : undefined, class: 'highway', type: 'residential',
      boundingbox: [best.lat - 0.001, best.lat + 0.001, best.lon - 0.001, best.lon + 0.001].map((v) => v.toFixed(7)),
    });
  });

  // Express 5 hands a listen error (the port taken) to this callback: end then, not serve nothing.
  app.listen(port, '127.0.0.1', (error) => {
    if (error) throw error;
    console.log(`stub server on ${serverURL}`);
  });
}

main().catch((e) => { console.error(e); process.exit(1); });
