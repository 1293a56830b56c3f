#!/usr/bin/env python3
"""Builds the packages that ship with the app and the one the content server hands out.

    python3 build/make_assets.py

Source: build/assets-src/ (app_config/config.json; event/<package>/config.json and files;
event/android_data/database.sql). Images and the map PDF are plain generated placeholders.
Output:
  src/main/assets/android_app_config.tar     android_app_config/{config.json, list images}
  src/main/assets/android_events_content.tar android_events_content/rcf_summit.tar.gz
  src/test/resources/content-server/events/<uuid>/<identifier>.tar.gz  (the other events, downloaded on demand)
An event archive holds <eventId>/<package>.tar, each package tar holds <package>/... (PackageManager's layout).
"""
import io, json, os, sqlite3, struct, tarfile, tempfile, zlib, gzip

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'build', 'assets-src')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
SERVER = os.path.join(ROOT, 'src', 'test', 'resources', 'content-server')

# Events built from build/assets-src/event: (identifier, uuid, display name, database name).
SUMMIT = ('rcf_summit', '11111111-aaaa-4bbb-8ccc-000000000001', 'RCF Summit', 'Rethink Corporate Finance Summit')
FORUM = ('rcf_forum', '22222222-aaaa-4bbb-8ccc-000000000002', 'RCF Forum', 'Rethink Corporate Finance Forum')
PAST = ('rcf_summit_2026', '33333333-aaaa-4bbb-8ccc-000000000003', 'RCF Summit 2026', 'Rethink Corporate Finance Summit 2026')


def png(width, height, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * width for _ in range(height))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pdf():
    """One A4-landscape page: the hall outline with two booths and a room."""
    stream = b'2 w 40 40 762 515 re S 120 350 160 100 re S 440 350 160 100 re S 200 80 320 160 re S'
    objects = [b'<< /Type /Catalog /Pages 2 0 R >>',
               b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
               b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Contents 4 0 R >>',
               b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream']
    out, offsets = b'%PDF-1.4\n', []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b'%d 0 obj\n' % i + body + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)
    out += b''.join(b'%010d 00000 n \n' % o for o in offsets)
    return out + b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objects) + 1, xref)


def tar_bytes(entries):
    """entries: {path in tar: bytes}; folders are added for every parent, all with fixed times."""
    buf = io.BytesIO()
    with tarfile.open(fileobj=buf, mode='w', format=tarfile.USTAR_FORMAT) as tar:
        dirs = sorted({'/'.join(p.split('/')[:i]) for p in entries for i in range(1, p.count('/') + 1)})
        for d in dirs:
            info = tarfile.TarInfo(d + '/'); info.type = tarfile.DIRTYPE; info.mode = 0o755
            tar.addfile(info)
        for path in sorted(entries):
            info = tarfile.TarInfo(path); info.size = len(entries[path]); info.mode = 0o644
            tar.addfile(info, io.BytesIO(entries[path]))
    return buf.getvalue()


def gz(data):
    return gzip.compress(data, 9, mtime=0)


def database(event):
    identifier, uuid, _, name = event
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'database.sqlite')
        db = sqlite3.connect(path)
        db.executescript(open(os.path.join(SRC, 'event', 'android_data', 'database.sql'), encoding='utf-8').read())
        db.execute('UPDATE EVENT SET uuid = ?, name = ?', (uuid, name))
        db.execute('UPDATE LOCATION SET map_original_full_url_binary = ?, meg_bb10_image_full_url_binary = ? WHERE display_as_map = 1',
                   (pdf(), png(100, 70, (235, 235, 235))))
        db.commit(); db.execute('VACUUM'); db.close()
        return open(path, 'rb').read()


# Generated files per package, besides what build/assets-src/event/<package>/ holds.
IMAGES = {'android_general': ['icon.png', 'main_menu_logo.png'], 'android_home_screen': ['home_screen.png'],
          'android_loading_screen': ['loading_screen.png'], 'android_splash_screen': ['splash_screen.png']}


def event_archive(event):
    identifier, _, display_name, _ = event
    packages = {}
    src = os.path.join(SRC, 'event')
    for package in sorted(os.listdir(src)):
        files = {}
        for name in os.listdir(os.path.join(src, package)):
            if name.endswith('.sql'):
                continue
            data = open(os.path.join(src, package, name), 'rb').read()
            if package == 'android_general' and name == 'config.json':
                config = json.loads(data)
                config['config']['display_name'] = display_name
                data = json.dumps(config, indent=1).encode()
            files[package + '/' + name] = data
        for name in IMAGES.get(package, []):
            # The loading screen image is a screen background, drawn at the screen's width: portrait.
            files[package + '/' + name] = png(32, 64 if name == 'loading_screen.png' else 32, (0, 116, 200))
        if package == 'android_data':
            files[package + '/database.sqlite'] = database(event)
        packages['%s/%s.tar' % (identifier, package)] = tar_bytes(files)
    return gz(tar_bytes(packages))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)
    print('%8d %s' % (len(data), os.path.relpath(path, ROOT)))


def main():
    config = {'android_app_config/config.json': open(os.path.join(SRC, 'app_config', 'config.json'), 'rb').read(),
              'android_app_config/loading_background.png': png(64, 64, (0, 116, 200))}
    for event, colour in ((SUMMIT, (0, 116, 200)), (FORUM, (246, 206, 60)), (PAST, (128, 128, 128))):
        config['android_app_config/%s_logo.png' % event[0]] = png(64, 64, colour)
        config['android_app_config/%s_landscape.png' % event[0]] = png(128, 64, colour)
    write(os.path.join(ASSETS, 'android_app_config.tar'), tar_bytes(config))
    write(os.path.join(ASSETS, 'android_events_content.tar'),
          tar_bytes({'android_events_content/%s.tar.gz' % SUMMIT[0]: event_archive(SUMMIT)}))
    for event in (FORUM, PAST):
        write(os.path.join(SERVER, 'events', event[1], '%s.tar.gz' % event[0]), event_archive(event))


if __name__ == '__main__':
    main()
