#!/usr/bin/env python3
"""Stand-in for Befarings Supabase-backend, bare for denne maskinen (ikke Supabase selv).

Én HTTPS-prosess som gjør det Api.kt ber om: innlogging og fornying av tokens (/auth/v1/token),
tabellene foretak, oppdrag, punkter, utkast og bilder (/rest/v1/<tabell>), bildelageret
(/storage/v1/object/befaringsbilder/<sti>) og funksjonen lag-utkast (/functions/v1/lag-utkast).
Tabellene ligger i minnet og fylles fra data.json ved start. En bruker ser bare radene til
foretakene sine.

Bruk: python3 stubs/backend.py [--port 443] [--mappe target/stub] [--token-sekunder 3600]
Sertifikatet for prosjekt.example og tillitslageret (tillit.p12, passord "befaring") lages i
--mappe med openssl og keytool når de mangler. Skriver "klar" når den lytter.
"""
import argparse, datetime, json, os, secrets, ssl, subprocess, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, unquote

HER = os.path.dirname(os.path.abspath(__file__))
TABELLER = ('foretak', 'oppdrag', 'punkter', 'utkast', 'bilder')
STANDARD = {'oppdrag': {'status': 'planlagt'}, 'punkter': {'data': {}},
            'utkast': {'status': 'utkast', 'kontrollert': False}}
laas = threading.Lock()


class Lager:
    """Tabellene, brukerne, tokens og bildefilene, alt i minnet."""

    def __init__(self, data, token_sekunder):
        self.apikey = data['apikey']
        self.brukere = data['brukere']
        self.deler = data['bygningsdeler']
        self.tabeller = {t: [dict(r) for r in data['tabeller'].get(t, [])] for t in TABELLER}
        self.token_sekunder = token_sekunder
        self.access = {}   # token -> (bruker, utløpstid)
        self.refresh = {}  # token -> bruker
        self.filer = {}    # sti -> (innholdstype, bytes)
        self.sist = None

    def tidspunkt(self):
        # Strengt stigende, så sortering på opprettet følger rekkefølgen radene kom i.
        t = datetime.datetime.now(datetime.timezone.utc)
        if self.sist is not None and t <= self.sist:
            t = self.sist + datetime.timedelta(microseconds=1)
        self.sist = t
        return t.isoformat()

    def nye_tokens(self, bruker):
        a, r = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        self.access[a] = (bruker, time.time() + self.token_sekunder)
        self.refresh[r] = bruker
        return {'access_token': a, 'refresh_token': r, 'token_type': 'bearer',
                'expires_in': self.token_sekunder, 'user': {'id': bruker['id'], 'email': bruker['epost']}}

    def synlig(self, tabell, rad, bruker):
        if tabell == 'foretak':
            return rad.get('id') in bruker['foretak']
        if tabell == 'oppdrag':
            return rad.get('foretak_id') in bruker['foretak']
        return any(o['id'] == rad.get('oppdrag_id') and self.synlig('oppdrag', o, bruker)
                   for o in self.tabeller['oppdrag'])

    def utvalg(self, tabell, filtre, bruker):
        return [r for r in self.tabeller[tabell]
                if self.synlig(tabell, r, bruker) and all(str(r.get(k)) == v for k, v in filtre.items())]

    # ===== lag-utkast: faste, enkle regler ut fra det punktet har registrert =====

    @staticmethod
    def sjekk(felt):
        """Varsler for et utkastfelt; et varsel med alvor "feil" blokkerer rapporten."""
        v = []
        tg = felt.get('tg')
        if tg == 'TG3' and not felt.get('tiltak'):
            v.append({'kode': 'tg3_uten_tiltak', 'alvor': 'feil', 'melding': 'TG3 krever tiltak.'})
        if tg == 'TG3' and not felt.get('kostnadsintervallId'):
            v.append({'kode': 'tg3_uten_kostnad', 'alvor': 'feil', 'melding': 'TG3 krever kostnadsanslag.'})
        if tg in ('TG2', 'TG3') and not felt.get('konsekvens'):
            v.append({'kode': 'konsekvens_mangler', 'alvor': 'advarsel', 'melding': 'Konsekvens mangler.'})
        if tg in ('TG2', 'TG3') and not felt.get('aarsak'):
            v.append({'kode': 'aarsak_mangler', 'alvor': 'advarsel', 'melding': 'Årsak mangler.'})
        if not felt.get('beskrivelse'):
            v.append({'kode': 'beskrivelse_mangler', 'alvor': 'advarsel', 'melding': 'Beskrivelse mangler.'})
        return v, any(x['alvor'] == 'feil' for x in v)

    def utkast_for(self, punkt, oppdrag):
        d = punkt.get('data') or {}
        del_ = self.deler.get(punkt.get('bygningsdel'))
        ingen_tg = bool(del_ and del_.get('ingenTg'))
        antakelser = []
        if ingen_tg:
            tg = None
        elif d.get('undersokt') is False:
            tg = 'TGIU'
        elif d.get('forelopigTg'):
            tg = d['forelopigTg']
        else:
            tg = 'TG1'
            antakelser.append('TG mangler; antatt TG1.')
        if d.get('aarstall') is not None:
            kilde = f", kilde: {d['aarstallKilde']}" if d.get('aarstallKilde') else ''
            aarstall_kilde = f"Årstall {d['aarstall']}{kilde}."
        elif oppdrag.get('byggeaar'):
            aarstall_kilde = f"Antatt {oppdrag['byggeaar']} (byggeår)."
            antakelser.append(f"Årstall mangler; antatt byggeåret {oppdrag['byggeaar']}.")
        else:
            aarstall_kilde = ''
            antakelser.append('Årstall mangler.')
        aarsak = d.get('antattAarsak') or ''
        if aarsak and d.get('aarsakPavist'):
            aarsak += ' Årsaken er påvist.'
        dekker = d.get('anslagDekker') or ''
        if d.get('anslagDekkerIkke'):
            dekker = (dekker + ' Dekker ikke: ' + d['anslagDekkerIkke']).strip()
        beskrivelse = ' '.join(x for x in (d.get('beskrivelse'), d.get('materiale') and f"Materiale: {d['materiale']}.") if x)
        felt = {'beskrivelse': beskrivelse, 'aarstallKilde': aarstall_kilde,
                'vurderingAvAvvik': d.get('observasjon') or '', 'aarsak': aarsak,
                'konsekvens': d.get('konsekvens') or '', 'tiltak': d.get('tiltak') or '', 'tg': tg,
                'kostnadsintervallId': d.get('kostnadsintervallId') if tg == 'TG3' else None,
                'anslagDekker': dekker}
        finnes = d.get('finnes') is not False
        if not finnes:
            felt = {'beskrivelse': '', 'aarstallKilde': '', 'vurderingAvAvvik': '', 'aarsak': '',
                    'konsekvens': '', 'tiltak': '', 'tg': None, 'kostnadsintervallId': None, 'anslagDekker': ''}
            antakelser = []
        varsler, blokkert = self.sjekk(felt) if finnes else ([], False)
        navn = del_['navn'] if del_ else punkt.get('bygningsdel', '')
        sti = ' > '.join(x for x in (navn, punkt.get('etasje'), punkt.get('rom')) if x)
        avvik = tg in ('TG2', 'TG3') or (ingen_tg and d.get('avvik'))
        return {'oppdrag_id': punkt['oppdrag_id'], 'punkt_id': punkt['id'], 'bygningsdel': punkt.get('bygningsdel', ''),
                'sti': sti, 'felt': felt, 'antakelser': antakelser, 'varsler': varsler, 'blokkert': blokkert,
                'type': 'SVIKT' if tg == 'TG3' else 'AVVIK' if avvik else 'MERKNAD',
                'egendefinert': del_ is None, 'takstnr': del_['takstnr'] if del_ else 0,
                'bygningsdelgruppe': del_['gruppe'] if del_ else 0, 'hentet_fra_lib': False,
                'merknad': '' if finnes else 'Delen finnes ikke i boligen.', 'puljegruppe': None,
                'kilde': 'regler'}


class Handler(BaseHTTPRequestHandler):
    lager = None

    def log_message(self, *a):
        pass

    def svar(self, kode, data=None, type_='application/json'):
        body = b'' if data is None else data if isinstance(data, bytes) else json.dumps(data).encode()
        self.send_response(kode)
        if body:
            self.send_header('Content-Type', type_)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def feil(self, kode, melding):
        self.svar(kode, {'message': melding})

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n else b''

    def bruker(self):
        """Den innloggede brukeren, eller None etter at 401 er sendt."""
        auth = self.headers.get('Authorization', '')
        funnet = self.lager.access.get(auth[7:]) if auth.startswith('Bearer ') else None
        if funnet is None:
            self.feil(401, 'Mangler gyldig token.')
            return None
        if funnet[1] < time.time():
            self.feil(401, 'JWT expired')
            return None
        return funnet[0]

    def behandle(self, metode):
        deler = urlsplit(self.path)
        sti, query = unquote(deler.path), parse_qsl(deler.query)
        data = self.body()
        if self.headers.get('apikey') != self.lager.apikey:
            return self.feil(401, 'Ugyldig API-nøkkel.')
        with laas:
            if sti == '/auth/v1/token' and metode == 'POST':
                return self.token(dict(query).get('grant_type'), data)
            bruker = self.bruker()
            if bruker is None:
                return
            if sti.startswith('/rest/v1/') and sti[9:] in TABELLER:
                return self.rest(metode, sti[9:], query, data, bruker)
            if sti.startswith('/storage/v1/object/befaringsbilder/'):
                return self.lagring(metode, sti[len('/storage/v1/object/befaringsbilder/'):], data, bruker)
            if sti == '/functions/v1/lag-utkast' and metode == 'POST':
                return self.lag_utkast(json.loads(data or b'{}'), bruker)
            self.feil(404, 'Ukjent adresse.')

    def token(self, grant, data):
        inn = json.loads(data or b'{}')
        if grant == 'password':
            b = next((b for b in self.lager.brukere if b['epost'] == inn.get('email') and b['passord'] == inn.get('password')), None)
            if b is None:
                return self.svar(400, {'error': 'invalid_grant', 'error_description': 'Feil e-post eller passord.'})
            return self.svar(200, self.lager.nye_tokens(b))
        if grant == 'refresh_token':
            b = self.lager.refresh.pop(inn.get('refresh_token'), None)
            if b is None:
                return self.svar(400, {'error': 'invalid_grant', 'error_description': 'Ugyldig fornyingstoken.'})
            return self.svar(200, self.lager.nye_tokens(b))
        self.svar(400, {'error': 'unsupported_grant_type', 'error_description': 'Ukjent grant_type.'})

    def rest(self, metode, tabell, query, data, bruker):
        lager = self.lager
        filtre = {k: v[3:] for k, v in query if k not in ('select', 'order') and v.startswith('eq.')}
        if metode == 'GET':
            rader = lager.utvalg(tabell, filtre, bruker)
            orden = dict(query).get('order')
            if orden:
                kol, _, retning = orden.partition('.')
                rader = sorted(rader, key=lambda r: (r.get(kol) is None, str(r.get(kol))), reverse=retning == 'desc')
            return self.svar(200, rader)
        if metode == 'POST':
            rad = {**STANDARD.get(tabell, {}), **json.loads(data), 'id': str(uuid.uuid4()), 'opprettet': lager.tidspunkt()}
            if not lager.synlig(tabell, rad, bruker):
                return self.feil(403, 'Raden hører ikke til foretaket ditt.')
            lager.tabeller[tabell].append(rad)
            return self.svar(201, [rad])
        if not filtre:
            return self.feil(400, 'Endring og sletting krever et filter.')
        treff = lager.utvalg(tabell, filtre, bruker)
        if metode == 'PATCH':
            endring = json.loads(data)
            for rad in treff:
                rad.update({k: v for k, v in endring.items() if k not in ('id', 'opprettet')})
            return self.svar(200, treff)
        if metode == 'DELETE':
            ider = {r['id'] for r in treff}
            lager.tabeller[tabell] = [r for r in lager.tabeller[tabell] if r['id'] not in ider]
            if tabell == 'punkter':
                # Utkast og bilder følger punktet sitt.
                for t in ('utkast', 'bilder'):
                    lager.tabeller[t] = [r for r in lager.tabeller[t] if r.get('punkt_id') not in ider]
            return self.svar(204)
        self.feil(405, 'Metoden støttes ikke.')

    def lagring(self, metode, sti, data, bruker):
        if sti.split('/')[0] not in bruker['foretak']:
            return self.feil(403, 'Stien hører ikke til foretaket ditt.')
        if metode == 'POST':
            self.lager.filer[sti] = (self.headers.get('Content-Type', 'application/octet-stream'), data)
            return self.svar(200, {'Key': 'befaringsbilder/' + sti})
        if metode == 'GET':
            if sti not in self.lager.filer:
                return self.feil(404, 'Fant ikke objektet.')
            type_, innhold = self.lager.filer[sti]
            return self.svar(200, innhold, type_)
        self.feil(405, 'Metoden støttes ikke.')

    def lag_utkast(self, inn, bruker):
        lager = self.lager
        if inn.get('handling') == 'kontroller':
            funnet = lager.utvalg('utkast', {'id': str(inn.get('utkast_id'))}, bruker)
            if not funnet or not isinstance(inn.get('felt'), dict):
                return self.feil(404, 'Fant ikke utkastet.')
            u = funnet[0]
            u['felt'] = inn['felt']
            u['varsler'], u['blokkert'] = lager.sjekk(u['felt'])
            u['kontrollert'] = True
            return self.svar(200, u)
        funnet = lager.utvalg('oppdrag', {'id': str(inn.get('oppdrag_id'))}, bruker)
        if not funnet:
            return self.feil(404, 'Fant ikke oppdraget.')
        oppdrag = funnet[0]
        punkter = sorted(lager.utvalg('punkter', {'oppdrag_id': oppdrag['id']}, bruker), key=lambda p: p['opprettet'])
        lager.tabeller['utkast'] = [u for u in lager.tabeller['utkast'] if u.get('oppdrag_id') != oppdrag['id']]
        nye = [{**STANDARD['utkast'], **lager.utkast_for(p, oppdrag), 'id': str(uuid.uuid4()), 'opprettet': lager.tidspunkt()}
               for p in punkter]
        lager.tabeller['utkast'] += nye
        blokkert = sum(1 for u in nye if u['blokkert'])
        oppdrag['status'] = 'utkast_klart'
        oppdrag['oppdragsvarsler'] = [{'kode': 'blokkert', 'alvor': 'feil',
                                       'melding': f'{blokkert} utkast må rettes før rapporten kan lages.'}] if blokkert else []
        self.svar(200, {'antall': len(nye)})

    def do_GET(self): self.behandle('GET')
    def do_POST(self): self.behandle('POST')
    def do_PATCH(self): self.behandle('PATCH')
    def do_DELETE(self): self.behandle('DELETE')


def sertifikat(mappe):
    """Lager et selvsignert sertifikat for prosjekt.example og et tillitslager for JVM-en."""
    os.makedirs(mappe, exist_ok=True)
    nokkel, cert, tillit = (os.path.join(mappe, n) for n in ('nokkel.pem', 'sertifikat.pem', 'tillit.p12'))
    if not os.path.exists(tillit):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=prosjekt.example',
                        '-addext', 'subjectAltName=DNS:prosjekt.example', '-keyout', nokkel, '-out', cert],
                       check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert, '-keystore', tillit + '.tmp',
                        '-storetype', 'PKCS12', '-storepass', 'befaring'], check=True, capture_output=True)
        os.replace(tillit + '.tmp', tillit)
    return cert, nokkel


def main():
    a = argparse.ArgumentParser()
    a.add_argument('--port', type=int, default=443)
    a.add_argument('--mappe', default=os.path.join(HER, '..', 'target', 'stub'))
    a.add_argument('--data', default=os.path.join(HER, 'data.json'))
    a.add_argument('--token-sekunder', type=float, default=3600)
    arg = a.parse_args()
    cert, nokkel = sertifikat(arg.mappe)
    with open(arg.data, encoding='utf-8') as f:
        Handler.lager = Lager(json.load(f), arg.token_sekunder)
    tjener = ThreadingHTTPServer(('127.0.0.1', arg.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, nokkel)
    tjener.socket = ctx.wrap_socket(tjener.socket, server_side=True)
    print('klar', flush=True)
    try:
        tjener.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    sys.exit(main())
