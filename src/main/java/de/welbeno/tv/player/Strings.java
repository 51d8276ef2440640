/*
 * Holds the user-interface text for six languages in one static lookup table, and picks the
 * language column from the JVM default locale on every lookup. The static initializer first
 * creates each row through tr with the Turkish, German, English and French texts. It then fills
 * the Arabic and Kurdish slots of the same rows through arKu, so all tr calls have to come before
 * the arKu calls. Callers use only lang and t. t looks up the key, indexes the row with lang, and
 * falls back to the Turkish slot or to the key itself. The map is written only while the class
 * initializes; after that nothing in this class changes it.
 */
package de.welbeno.tv.player;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Arayüz metinleri: anahtar başına TR · DE · EN · FR · AR · KU çevirileri.
 * Dil, cihazın varsayılan diline göre seçilir.
 */
final class Strings {
    /**
     * Every member is static and the table is shared by the whole process, so an instance would
     * hold nothing; the private constructor stops one being created.
     */
    private Strings() {}

    /** Anahtar → çeviri satırı (TR, DE, EN, FR, AR, KU); eksik dillerde ilki (TR) döner. */
    private static final Map<String, String[]> TABLE = new HashMap<>();

    /**
     * Creates or replaces the row for a key. The Arabic and Kurdish slots start as null and only
     * arKu fills them. Calling tr again for the same key replaces the whole array, which drops any
     * Arabic and Kurdish text already stored for it.
     */
    private static void tr(String kaynak, String tr, String de, String en, String fr) {
        // The slot order in the new array must match the indices that lang returns: 0 Turkish, 1
        // German, 2 English, 3 French, 4 Arabic, 5 Kurdish. If a row had fewer than six entries, t
        // would throw ArrayIndexOutOfBoundsException for Arabic or Kurdish locales.
        TABLE.put(kaynak, new String[]{tr, de, en, fr, null, null});
    }

    /**
     * Fills the Arabic and Kurdish slots of a row that tr already created. If the key is missing,
     * nothing is stored and no error is raised. A misspelt key, or an arKu call placed before its
     * tr call, loses both translations silently, and t then shows Turkish for Arabic and Kurdish
     * locales.
     */
    private static void arKu(String kaynak, String ar, String ku) {
        // The row fetched here is changed in place rather than replaced by a new array, so the
        // four texts written by tr stay as they are.
        String[] satir = TABLE.get(kaynak);
        if (satir != null) {
            // Indices 4 and 5 match the values lang returns for "ar" and for "ku" or "kmr".
            satir[4] = ar;
            satir[5] = ku;
        }
    }

    static {
        // Lisans durumları: başlık (.t) ve açıklama (.x)
        tr("NO_LICENSE.t", "Kurulum bekleniyor", "Einrichtung ausstehend", "Waiting for setup",
                "Configuration en attente");
        // The explanation text contains a blank line and newline separators, so it spans several
        // lines wherever newlines are honoured. The Arabic and Kurdish versions further down keep
        // the same three numbered steps.
        tr("NO_LICENSE.x",
                "Bu televizyon hen\u00fcz bir i\u015fletmeye ba\u011fl\u0131 de\u011fil.\n\n1. Telefonda WelbeNo.TV Patron uygulamas\u0131n\u0131 a\u00e7\u0131n\n2. Televizyonlar\u0131m \u2192 TV Ekle deyin\n3. Ya da lisans dosyas\u0131n\u0131 (.bttvlic) USB belle\u011fe kopyalay\u0131p tak\u0131n",
                "Dieser Fernseher ist noch keinem Betrieb zugeordnet.\n\n1. \u00d6ffnen Sie die App WelbeNo.TV Patron\n2. Meine Fernseher \u2192 TV hinzuf\u00fcgen\n3. Oder Lizenzdatei (.bttvlic) per USB-Stick einstecken",
                "This TV is not linked to a business yet.\n\n1. Open the WelbeNo.TV Patron app\n2. My TVs \u2192 Add TV\n3. Or plug in a USB stick with the licence file (.bttvlic)",
                "Ce t\u00e9l\u00e9viseur n\u2019est li\u00e9 \u00e0 aucun \u00e9tablissement.\n\n1. Ouvrez l\u2019app WelbeNo.TV Patron\n2. Mes t\u00e9l\u00e9viseurs \u2192 Ajouter\n3. Ou branchez une cl\u00e9 USB avec le fichier de licence (.bttvlic)");
        // Each state has two keys that share one stem, ".t" for the title and ".x" for the
        // explanation. Holding one stem is enough to fetch both texts by appending the suffix.
        tr("UNCLAIMED_EMPTY.t", "Giri\u015f bekleniyor", "Anmeldung ausstehend", "Waiting for sign-in",
                "Connexion en attente");
        tr("UNCLAIMED_EMPTY.x",
                "Lisans y\u00fckl\u00fc. Patron uygulamas\u0131yla bir kez giri\u015f yap\u0131n; bu TV otomatik eklenir.",
                "Lizenz installiert. Melden Sie sich einmal in der Patron-App an.",
                "Licence installed. Sign in once with the Patron app.",
                "Licence install\u00e9e. Connectez-vous une fois avec l\u2019app Patron.");
        // Keys are matched as whole, case-sensitive strings. "EMPTY.t" and "UNCLAIMED_EMPTY.t" are
        // separate rows, and a lookup with different case returns the key unchanged.
        tr("EMPTY.t", "Reklam bekleniyor", "Warte auf Werbung", "Waiting for ads", "En attente de publicit\u00e9s");
        tr("EMPTY.x", "Bu televizyona hen\u00fcz reklam atanmad\u0131 veya videolar indiriliyor.",
                "Noch keine Werbung zugewiesen oder Videos werden geladen.",
                "No ads assigned yet, or videos are downloading.",
                "Aucune publicit\u00e9 attribu\u00e9e ou t\u00e9l\u00e9chargement en cours.");
        // EXPIRED, NOT_YET and REVOKED follow the same .t/.x pairing. A new state needs both
        // suffixes defined, because t shows the raw key for whichever half is missing.
        tr("EXPIRED.t", "Lisans s\u00fcresi doldu", "Lizenz abgelaufen", "Licence expired", "Licence expir\u00e9e");
        tr("EXPIRED.x", "Reklamlar durduruldu. Yenilemek i\u00e7in WelbeNo.TV ile ileti\u015fime ge\u00e7in.",
                "Werbung angehalten. Bitte WelbeNo.TV zur Verl\u00e4ngerung kontaktieren.",
                "Ads stopped. Contact WelbeNo.TV to renew.",
                "Publicit\u00e9s arr\u00eat\u00e9es. Contactez WelbeNo.TV pour renouveler.");
        tr("NOT_YET.t", "Lisans hen\u00fcz ba\u015flamad\u0131", "Lizenz noch nicht g\u00fcltig",
                "Licence not active yet", "Licence pas encore active");
        tr("NOT_YET.x", "Lisans ba\u015flang\u0131\u00e7 tarihi gelmedi.", "Startdatum noch nicht erreicht.",
                "Start date not reached.", "Date de d\u00e9but non atteinte.");
        tr("REVOKED.t", "Cihaz lisanstan \u00e7\u0131kar\u0131ld\u0131", "Ger\u00e4t aus Lizenz entfernt",
                "Device removed from licence", "Appareil retir\u00e9 de la licence");
        tr("REVOKED.x", "Bu cihaz i\u00e7in lisans iptal edildi.",
                "Die Lizenz f\u00fcr dieses Ger\u00e4t wurde widerrufen.", "The licence for this device was revoked.",
                "La licence de cet appareil a \u00e9t\u00e9 r\u00e9voqu\u00e9e.");

        // Durdurma ekranı ve açılış
        tr("PAUSED.t", "Reklamlar durduruldu", "Werbung angehalten", "Ads stopped", "Publicit\u00e9s arr\u00eat\u00e9es");
        // Like the other PAUSED and STARTING rows, this is an ordinary entry. No key gets special
        // handling in t.
        tr("PAUSED.x", "Devam etmek i\u00e7in kumandada OK \u2192 Oynat veya telefondan Oynat.",
                "Zum Fortsetzen OK \u2192 Abspielen oder am Handy \u201eAbspielen\u201c.",
                "Press OK \u2192 Play on the remote or Play on the phone.",
                "OK \u2192 Lecture sur la t\u00e9l\u00e9commande ou Lecture sur le t\u00e9l\u00e9phone.");
        tr("STARTING.t", "Ba\u015flat\u0131l\u0131yor", "Wird gestartet", "Starting", "D\u00e9marrage");
        // All six slots of STARTING.x, counting the Arabic and Kurdish ones below, end with the
        // single ellipsis character rather than three dots.
        tr("STARTING.x", "L\u00fctfen bekleyin\u2026", "Bitte warten\u2026", "Please wait\u2026",
                "Veuillez patienter\u2026");

        // Adres satırı ve menü düğmeleri
        tr("ip", "Adres", "Adresse", "Address", "Adresse");
        // The Turkish and German slots of "menu" hold the same text. Each slot is stored on its
        // own, so identical values in one row cause no problem.
        tr("menu", "Men\u00fc", "Men\u00fc", "Menu", "Menu");
        // The control labels put a symbol and two spaces before the word. The Arabic and Kurdish
        // rows below repeat the same prefix, so labels line up whichever column lang selects.
        tr("play", "\u25b6  Oynat", "\u25b6  Abspielen", "\u25b6  Play", "\u25b6  Lecture");
        tr("pause", "\u25a0  Durdur", "\u25a0  Anhalten", "\u25a0  Stop", "\u25a0  Arr\u00eater");
        tr("next", "\u23ed  Sonraki reklam", "\u23ed  N\u00e4chste Werbung", "\u23ed  Next ad", "\u23ed  Pub suivante");
        tr("prev", "\u23ee  \u00d6nceki reklam", "\u23ee  Vorherige Werbung", "\u23ee  Previous ad",
                "\u23ee  Pub pr\u00e9c\u00e9dente");
        // The leading symbols on these sound labels are written as UTF-16 surrogate pairs. Each
        // one therefore counts as two chars in String.length and in any substring arithmetic on
        // the label.
        tr("volUp", "\ud83d\udd0a  Ses +", "\ud83d\udd0a  Lauter", "\ud83d\udd0a  Volume +", "\ud83d\udd0a  Volume +");
        tr("volDown", "\ud83d\udd09  Ses \u2212", "\ud83d\udd09  Leiser", "\ud83d\udd09  Volume \u2212",
                "\ud83d\udd09  Volume \u2212");
        // "mute" and "unmute" are separate keys, so the caller chooses the key for the current
        // state before calling t.
        tr("mute", "\ud83d\udd07  Sessiz", "\ud83d\udd07  Stumm", "\ud83d\udd07  Mute", "\ud83d\udd07  Muet");
        tr("unmute", "\ud83d\udd08  Sesi a\u00e7", "\ud83d\udd08  Ton an", "\ud83d\udd08  Unmute", "\ud83d\udd08  Son");
        tr("lists", "\u2630  Oynatma listesi se\u00e7", "\u2630  Wiedergabeliste w\u00e4hlen", "\u2630  Choose playlist",
                "\u2630  Choisir une liste");
        tr("auto", "Otomatik (patron paneli ayar\u0131)", "Automatisch (Patron-Panel)", "Automatic (Patron panel)",
                "Automatique (panneau Patron)");

        // USB-Speicher
        tr("usb", "\ud83d\udcbe  USB bellek", "\ud83d\udcbe  USB-Stick", "\ud83d\udcbe  USB drive",
                "\ud83d\udcbe  Cl\u00e9 USB");
        // Within the USB group each action has its own key; t does nothing with the shared "usb"
        // prefix.
        tr("usbPlay", "USB'den oynat", "Vom USB abspielen", "Play from USB", "Lire depuis l\u2019USB");
        tr("usbCopy", "Cihaza kopyala ve oynat", "Auf Ger\u00e4t kopieren und abspielen", "Copy to device and play",
                "Copier et lire");
        tr("usbStop", "USB oynatmay\u0131 bitir", "USB-Wiedergabe beenden", "Stop USB playback",
                "Arr\u00eater la lecture USB");
        tr("usbRelease", "USB'yi b\u0131rak (g\u00fcvenli \u00e7\u0131karma)", "USB freigeben (sicher entfernen)",
                "Release USB (safe removal)", "Lib\u00e9rer l\u2019USB (retrait s\u00fbr)");
        tr("usbReleased",
                "USB b\u0131rak\u0131ld\u0131. \u015eimdi Android Ayarlar \u2192 Depolama \u2192 \u00c7\u0131kar deyin veya \u00e7ekin.",
                "USB freigegeben. Jetzt in Einstellungen \u2192 Speicher auswerfen oder abziehen.",
                "USB released. Now eject it in Settings \u2192 Storage or unplug.",
                "USB lib\u00e9r\u00e9e. \u00c9jectez-la dans Param\u00e8tres \u2192 Stockage ou d\u00e9branchez.");
        // The "usbMode" heading and its choices "usbMode.play", "usbMode.copy" and "usbMode.off"
        // are four independent keys. The dot is just part of the string, and the map has no
        // nesting.
        tr("usbMode", "USB tak\u0131l\u0131nca", "Bei USB-Stick", "When USB is plugged in",
                "\u00c0 l\u2019insertion USB");
        tr("usbMode.play", "Hemen oynat", "Sofort abspielen", "Play right away", "Lire tout de suite");
        tr("usbMode.copy", "Kopyala ve oynat", "Kopieren und abspielen", "Copy and play", "Copier et lire");
        tr("usbMode.off", "Hi\u00e7bir \u015fey yapma", "Nichts tun", "Do nothing", "Ne rien faire");
        tr("usbNone", "USB bellek bulunamad\u0131.", "Kein USB-Stick gefunden.", "No USB drive found.",
                "Aucune cl\u00e9 USB trouv\u00e9e.");
        // t returns this pattern unformatted, so the caller has to pass it through String.format
        // with one integer. Every slot of this row, the Arabic and Kurdish ones included, keeps
        // exactly one %d, so the same argument works whichever slot lang picks. Formatting the
        // English slot with 3 gives "USB: 3 videos found".
        tr("usbFound", "USB: %d video bulundu", "USB: %d Videos gefunden", "USB: %d videos found",
                "USB : %d vid\u00e9os trouv\u00e9es");
        // The same applies with one string argument. Formatting the English slot with "clip.mp4"
        // gives "Cannot play: clip.mp4", and every slot carries exactly one %s.
        tr("usbBad", "Oynat\u0131lamayan dosya: %s", "Nicht abspielbar: %s", "Cannot play: %s", "Illisible : %s");

        // Einstellungen
        tr("info", "\u2139  Bilgi", "\u2139  Info", "\u2139  Info", "\u2139  Infos");
        tr("settings", "\u2699  Ayarlar", "\u2699  Einstellungen", "\u2699  Settings", "\u2699  R\u00e9glages");
        tr("autostart", "A\u00e7\u0131l\u0131\u015fta otomatik ba\u015flatma izni", "Autostart-Berechtigung",
                "Auto-start permission", "Autorisation de d\u00e9marrage auto");
        // This row and "autostart" are separate keys, so the caller picks the wording for the
        // permission state; t does not check any state.
        tr("autostartOk", "Otomatik ba\u015flatma: izin var \u2713", "Autostart: erlaubt \u2713",
                "Auto-start: allowed \u2713", "D\u00e9marrage auto : autoris\u00e9 \u2713");
        tr("kiosk", "Ana ekran (kiosk) modu", "Startbildschirm-(Kiosk-)Modus", "Home screen (kiosk) mode",
                "Mode \u00e9cran d\u2019accueil (kiosque)");
        // "on" and "off" are the generic state words and are separate from "usbMode.off". Because
        // keys must match exactly, t("off") never returns the usbMode text.
        tr("on", "A\u00e7\u0131k", "An", "On", "Activ\u00e9");
        tr("off", "Kapal\u0131", "Aus", "Off", "D\u00e9sactiv\u00e9");
        tr("storagePerm", "USB okuma izni ver", "USB-Leseberechtigung erteilen", "Grant USB read permission",
                "Autoriser la lecture USB");
        tr("exit", "Uygulamadan \u00e7\u0131k", "App beenden", "Exit app", "Quitter l\u2019app");
        // "close" and "back" also carry a symbol prefix followed by two spaces, matching the
        // control labels above.
        tr("close", "\u2715  Kapat", "\u2715  Schlie\u00dfen", "\u2715  Close", "\u2715  Fermer");
        tr("back", "\u2190  Geri", "\u2190  Zur\u00fcck", "\u2190  Back", "\u2190  Retour");
        tr("volume", "Ses", "Lautst\u00e4rke", "Volume", "Volume");
        tr("noPerm", "Bu cihazda bu ayar ekran\u0131 yok. Ayr\u0131nt\u0131lar kurulum rehberinde.",
                "Diese Einstellung gibt es auf diesem Ger\u00e4t nicht. Siehe Anleitung.",
                "This setting screen is not available on this device. See the guide.",
                "\u00c9cran de r\u00e9glage indisponible sur cet appareil. Voir le guide.");

        // Statuszeile (Lizenz/Speicher) und Tage-Zahl
        tr("license", "Lisans", "Lizenz", "Licence", "Licence");
        // "license", "storage" and "free" are single words with no placeholder. Any number shown
        // next to them has to be joined on outside t.
        tr("storage", "Depolama", "Speicher", "Storage", "Stockage");
        tr("free", "bo\u015f", "frei", "free", "libre");
        // Like usbFound, this is a format pattern with one %d in every slot. The English slot
        // formatted with 12 gives "12 days left". German puts the number in a different place in
        // the sentence, and String.format handles that without change.
        tr("days", "%d g\u00fcn kald\u0131", "noch %d Tage", "%d days left", "%d jours restants");
        // "unlimited" has no placeholder and is used as it stands. It is a separate key from
        // "days", not a special count passed to that pattern.
        tr("unlimited", "s\u00fcresiz", "unbefristet", "unlimited", "illimit\u00e9e");

        // Arapça ve Kürtçe satırları
        arKu("NO_LICENSE.t", "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0625\u0639\u062f\u0627\u062f",
                "Li benda sazkirin\u00ea");
        // Every key created by tr above gets an arKu call in this block, and all of them follow
        // the last tr call. So no Arabic or Kurdish slot is left null here, and the Turkish
        // fallback in t is not reached for any key defined in this class.
        arKu("NO_LICENSE.x",
                "\u0647\u0630\u0627 \u0627\u0644\u062a\u0644\u0641\u0627\u0632 \u063a\u064a\u0631 \u0645\u0631\u062a\u0628\u0637 \u0628\u0623\u064a \u0646\u0634\u0627\u0637 \u062a\u062c\u0627\u0631\u064a \u0628\u0639\u062f.\n\n1. \u0627\u0641\u062a\u062d \u062a\u0637\u0628\u064a\u0642 WelbeNo.TV Patron\n2. \u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u062a\u0644\u0641\u0627\u0632 \u0627\u0644\u062e\u0627\u0635\u0629 \u0628\u064a \u2190 \u0625\u0636\u0627\u0641\u0629 \u062a\u0644\u0641\u0627\u0632\n3. \u0623\u0648 \u0635\u0650\u0644 \u0630\u0627\u0643\u0631\u0629 USB \u0639\u0644\u064a\u0647\u0627 \u0645\u0644\u0641 \u0627\u0644\u062a\u0631\u062e\u064a\u0635 (.bttvlic)",
                "Ev televizyon h\u00een bi karsaziyek\u00ea ve ne gir\u00eaday\u00ee ye.\n\n1. Sepana WelbeNo.TV Patron veke\n2. Televizyon\u00ean Min \u2192 TV Z\u00eade Bike\n3. An b\u00eera USB ya bi pel\u00ea l\u00eesans\u00ea (.bttvlic) gir\u00ea bide");
        arKu("UNCLAIMED_EMPTY.t",
                "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644",
                "Li benda t\u00eaketin\u00ea");
        arKu("UNCLAIMED_EMPTY.x",
                "\u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0645\u062b\u0628\u0651\u062a. \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0628\u062a\u0637\u0628\u064a\u0642 Patron.",
                "L\u00eesans barkir\u00ee ye. Carek\u00ea bi sepana Patron t\u00eakeve.");
        arKu("EMPTY.t",
                "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a",
                "Li benda reklaman");
        arKu("EMPTY.x",
                "\u0644\u0645 \u062a\u064f\u0639\u064a\u064e\u0651\u0646 \u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0628\u0639\u062f\u060c \u0623\u0648 \u064a\u062c\u0631\u064a \u062a\u0646\u0632\u064a\u0644 \u0645\u0642\u0627\u0637\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648.",
                "H\u00een reklam nehatiye diyarkirin an v\u00eedyo t\u00eane daxistin.");
        arKu("EXPIRED.t", "\u0627\u0646\u062a\u0647\u0649 \u0627\u0644\u062a\u0631\u062e\u064a\u0635",
                "Dema l\u00eesans\u00ea qediya");
        arKu("EXPIRED.x",
                "\u062a\u0648\u0642\u0641\u062a \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a. \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 WelbeNo.TV \u0644\u0644\u062a\u062c\u062f\u064a\u062f.",
                "Reklam sekin\u00een. Ji bo n\u00fbkirin\u00ea bi WelbeNo.TV re t\u00eakil\u00ee daynin.");
        arKu("NOT_YET.t",
                "\u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0644\u0645 \u064a\u0628\u062f\u0623 \u0628\u0639\u062f",
                "L\u00eesans h\u00een dest p\u00ea nekiriye");
        arKu("NOT_YET.x", "\u0644\u0645 \u064a\u062d\u0646 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0628\u062f\u0621.",
                "D\u00eeroka destp\u00eak\u00ea h\u00een nehatiye.");
        arKu("REVOKED.t",
                "\u0623\u064f\u0632\u064a\u0644 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0646 \u0627\u0644\u062a\u0631\u062e\u064a\u0635",
                "Am\u00fbr ji l\u00eesans\u00ea hate derxistin");
        arKu("REVOKED.x",
                "\u0623\u064f\u0644\u063a\u064a \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0644\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.",
                "L\u00eesansa v\u00ea am\u00fbr\u00ea hate betalkirin.");
        arKu("PAUSED.t", "\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0645\u062a\u0648\u0642\u0641\u0629",
                "Reklam rawestiyan");
        arKu("PAUSED.x",
                "\u0627\u0636\u063a\u0637 OK \u2190 \u062a\u0634\u063a\u064a\u0644 \u0641\u064a \u062c\u0647\u0627\u0632 \u0627\u0644\u062a\u062d\u0643\u0645 \u0623\u0648 \u00ab\u062a\u0634\u063a\u064a\u0644\u00bb \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641.",
                "Li ser kontrol\u00ea OK \u2192 Bil\u00eeze an li ser telefon\u00ea Bil\u00eeze.");
        arKu("STARTING.t", "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0634\u063a\u064a\u0644", "Dest p\u00ea dike");
        arKu("STARTING.x", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631\u2026",
                "Ji kerema xwe bisekine\u2026");
        // The Arabic and Kurdish rows use exactly the same key spellings as the tr rows. A key
        // spelt differently here would be dropped by arKu without any error.
        arKu("ip", "\u0627\u0644\u0639\u0646\u0648\u0627\u0646", "Navn\u00ee\u015fan");
        arKu("menu", "\u0627\u0644\u0642\u0627\u0626\u0645\u0629", "Men\u00fb");
        // The Arabic and Kurdish control labels keep the same leading symbol and two-space prefix
        // as the four columns above.
        arKu("play", "\u25b6  \u062a\u0634\u063a\u064a\u0644", "\u25b6  Bil\u00eeze");
        arKu("pause", "\u25a0  \u0625\u064a\u0642\u0627\u0641", "\u25a0  Rawest\u00eene");
        arKu("next", "\u23ed  \u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0627\u0644\u062a\u0627\u0644\u064a",
                "\u23ed  Reklama p\u00ea\u015f");
        arKu("prev", "\u23ee  \u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0627\u0644\u0633\u0627\u0628\u0642",
                "\u23ee  Reklama ber\u00ea");
        arKu("volUp", "\ud83d\udd0a  \u0627\u0644\u0635\u0648\u062a +", "\ud83d\udd0a  Deng +");
        arKu("volDown", "\ud83d\udd09  \u0627\u0644\u0635\u0648\u062a \u2212", "\ud83d\udd09  Deng \u2212");
        arKu("mute", "\ud83d\udd07  \u0643\u062a\u0645", "\ud83d\udd07  B\u00eadeng");
        arKu("unmute", "\ud83d\udd08  \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a",
                "\ud83d\udd08  Deng\u00ea veke");
        arKu("lists", "\u2630  \u0627\u062e\u062a\u0631 \u0642\u0627\u0626\u0645\u0629 \u062a\u0634\u063a\u064a\u0644",
                "\u2630  L\u00eesteya l\u00eestin\u00ea hilbij\u00eare");
        arKu("auto",
                "\u062a\u0644\u0642\u0627\u0626\u064a (\u0625\u0639\u062f\u0627\u062f \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u0627\u0644\u0643)",
                "Bixweber (m\u00eehenga Panela Xwed\u00ee)");
        arKu("usb", "\ud83d\udcbe  \u0630\u0627\u0643\u0631\u0629 USB", "\ud83d\udcbe  B\u00eera USB");
        arKu("usbPlay", "\u0634\u063a\u0651\u0644 \u0645\u0646 USB", "Ji USB bil\u00eeze");
        arKu("usbCopy",
                "\u0627\u0646\u0633\u062e \u0625\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632 \u0648\u0634\u063a\u0651\u0644",
                "Li am\u00fbr\u00ea kop\u00ee bike \u00fb bil\u00eeze");
        arKu("usbStop", "\u0625\u0646\u0647\u0627\u0621 \u062a\u0634\u063a\u064a\u0644 USB",
                "L\u00eestina USB biqed\u00eene");
        arKu("usbRelease", "\u062d\u0631\u0651\u0631 USB (\u0625\u0632\u0627\u0644\u0629 \u0622\u0645\u0646\u0629)",
                "USB berde (derxistina ewle)");
        arKu("usbReleased",
                "\u062a\u0645 \u062a\u062d\u0631\u064a\u0631 USB. \u0623\u062e\u0631\u062c\u0647\u0627 \u0627\u0644\u0622\u0646 \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u2190 \u0627\u0644\u062a\u062e\u0632\u064a\u0646 \u0623\u0648 \u0627\u0646\u0632\u0639\u0647\u0627.",
                "USB hate berdan. Niha ji M\u00eeheng \u2192 Hilan\u00een derxe an biki\u015f\u00eene.");
        arKu("usbMode", "\u0639\u0646\u062f \u062a\u0648\u0635\u064a\u0644 USB", "Dema USB were gir\u00eadan");
        arKu("usbMode.play", "\u0634\u063a\u0651\u0644 \u0641\u0648\u0631\u064b\u0627", "Yekser bil\u00eeze");
        arKu("usbMode.copy", "\u0627\u0646\u0633\u062e \u0648\u0634\u063a\u0651\u0644",
                "Kop\u00ee bike \u00fb bil\u00eeze");
        arKu("usbMode.off", "\u0644\u0627 \u062a\u0641\u0639\u0644 \u0634\u064a\u0626\u064b\u0627",
                "Ti\u015ftek\u00ee neke");
        arKu("usbNone",
                "\u0644\u0645 \u064a\u064f\u0639\u062b\u0631 \u0639\u0644\u0649 \u0630\u0627\u0643\u0631\u0629 USB.",
                "B\u00eera USB nehat d\u00eetin.");
        // The Arabic text holds the Latin "USB" and the %d placeholder inside right-to-left text.
        // Java strings are in logical order, so where they appear on screen depends on the
        // renderer's bidirectional layout, not on this table.
        arKu("usbFound", "USB: \u0639\u064f\u062b\u0631 \u0639\u0644\u0649 %d \u0641\u064a\u062f\u064a\u0648",
                "USB: %d v\u00eedyo hatin d\u00eetin");
        // Both the Arabic and the Kurdish slot keep exactly one %s, so the caller's single
        // String.format argument fits here as well.
        arKu("usbBad",
                "\u0645\u0644\u0641 \u063a\u064a\u0631 \u0642\u0627\u0628\u0644 \u0644\u0644\u062a\u0634\u063a\u064a\u0644: %s",
                "Pel\u00ea ku nay\u00ea l\u00eestin: %s");
        arKu("info", "\u2139  \u0645\u0639\u0644\u0648\u0645\u0627\u062a", "\u2139  Agah\u00ee");
        arKu("settings", "\u2699  \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a", "\u2699  M\u00eeheng");
        arKu("autostart",
                "\u0625\u0630\u0646 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a \u0639\u0646\u062f \u0627\u0644\u0625\u0642\u0644\u0627\u0639",
                "Dest\u00fbra destp\u00eakirina bixweber");
        arKu("autostartOk",
                "\u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a: \u0645\u0633\u0645\u0648\u062d \u2713",
                "Destp\u00eakirina bixweber: dest\u00fbr heye \u2713");
        arKu("kiosk",
                "\u0648\u0636\u0639 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629 (\u0643\u0634\u0643)",
                "Moda ekrana sereke (kiosk)");
        arKu("on", "\u0645\u0641\u0639\u0651\u0644", "Vekir\u00ee");
        arKu("off", "\u0645\u062a\u0648\u0642\u0641", "Girt\u00ee");
        arKu("storagePerm", "\u0627\u0645\u0646\u062d \u0625\u0630\u0646 \u0642\u0631\u0627\u0621\u0629 USB",
                "Dest\u00fbra xwendina USB bide");
        arKu("exit", "\u0627\u0644\u062e\u0631\u0648\u062c \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
                "Ji sepan\u00ea derkeve");
        arKu("close", "\u2715  \u0625\u063a\u0644\u0627\u0642", "\u2715  Bigire");
        arKu("back", "\u2192  \u0631\u062c\u0648\u0639", "\u2190  Pa\u015f");
        arKu("volume", "\u0627\u0644\u0635\u0648\u062a", "Deng");
        arKu("noPerm",
                "\u0634\u0627\u0634\u0629 \u0627\u0644\u0625\u0639\u062f\u0627\u062f \u0647\u0630\u0647 \u063a\u064a\u0631 \u0645\u062a\u0648\u0641\u0631\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632. \u0631\u0627\u062c\u0639 \u0627\u0644\u062f\u0644\u064a\u0644.",
                "Ev ekrana m\u00eeheng\u00ea li ser v\u00ea am\u00fbr\u00ea tune. Li r\u00eaber\u00ea bin\u00eare.");
        arKu("license", "\u0627\u0644\u062a\u0631\u062e\u064a\u0635", "L\u00eesans");
        arKu("storage", "\u0627\u0644\u062a\u062e\u0632\u064a\u0646", "Hilan\u00een");
        arKu("free", "\u0645\u062a\u0627\u062d", "vala");
        // Both the Arabic and the Kurdish slot of "days" keep one %d, matching the four columns
        // set by tr.
        arKu("days", "\u062a\u0628\u0642\u0651\u0649 %d \u064a\u0648\u0645", "%d roj mane");
        // This is the last write to TABLE. Class initialization finishes before any other thread
        // can call t, so every later lookup sees the complete table.
        arKu("unlimited", "\u063a\u064a\u0631 \u0645\u062d\u062f\u0648\u062f", "b\u00eadaw\u00ee");
    }

    /** 0 TR · 1 DE · 2 EN · 3 FR · 4 AR · 5 KU (TR varsayılan). */
    static int lang() {
        // Locale.getDefault is read on every call rather than cached, so a change to the default
        // locale takes effect on the next t call. getLanguage gives only the language part, so
        // region and script are ignored: "de-AT" and "de-DE" both give 1.
        String dil = Locale.getDefault().getLanguage();
        if ("de".equals(dil)) return 1;
        if ("en".equals(dil)) return 2;
        if ("fr".equals(dil)) return 3;
        if ("ar".equals(dil)) return 4;
        // Kurdish matches either the two-letter code "ku" or the three-letter ISO 639 code "kmr";
        // both give 5.
        if ("ku".equals(dil) || "kmr".equals(dil)) return 5;
        // Any language not listed, Turkish included, ends here and selects the Turkish column. For
        // example "es" gives 0.
        return 0;
    }

    /** Bilinmeyen anahtar olduğu gibi döner; eksik dilde TR metni döner. */
    static String t(String kaynak) {
        // TABLE never stores a null key, so HashMap.get returns null for a null argument, and the
        // next line then returns that null.
        String[] satir = TABLE.get(kaynak);
        // Returning the key itself means a missing or misspelt key shows on screen as the raw key
        // instead of throwing. For example t("usbFoun") returns "usbFoun".
        if (satir == null) return kaynak;
        // lang runs on every call, so two t calls on either side of a locale change can return
        // different languages.
        String sonuc = satir[lang()];
        // Only a null slot counts as missing; an empty string would be returned as it is. For
        // example, with an Arabic default locale, a row whose slot 4 is null returns its slot 0
        // text.
        return sonuc == null ? satir[0] : sonuc;
    }
}
