package app.norvitro.pos.impression;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convertit un ticket HTML (48 colonnes) en commandes ESC/POS CP858.
 *
 * <p>Mise en forme orientée classes CSS, largeur fixe 48 colonnes.
 *
 * <p>Les images par URL sont rasterisées via le port {@link Images} ;
 * les images data: sont retirées.
 */
public final class TicketEscPos {

    private TicketEscPos() {}

    /** Fournit le raster ESC/POS d'une image. */
    public interface Images {
        /** Retourne la séquence binaire raster pour cette src. */
        String rasterFor(String src) throws Exception;
    }

    static final String ESC = "\u001b";
    static final String GS = "\u001d";
    static final String INIT = ESC + "@";
    static final String LINE = "------------------------------------------------\n";
    static final String DOUBLE_LINE = "================================================\n";
    public static final String OPEN_DRAWER = ESC + "p" + "\u0000" + "\u0019" + "\u00fa";
    static final String BOLD_ON = ESC + "E\u0001", BOLD_OFF = ESC + "E\u0000";
    static final String DOUBLE_ON = GS + "!\u0011", DOUBLE_OFF = GS + "!\u0000";
    static final String LARGE_ON = GS + "!\u0001", LARGE_OFF = GS + "!\u0000";
    static final String CENTER = ESC + "a\u0001", LEFT = ESC + "a\u0000";

    static final int MAX_WIDTH = 48;         // largeur ticket standard
    private static final int CI = Pattern.CASE_INSENSITIVE; // casse-insensitif Java

    // === Conversion d'encodage UTF-8 → CP858 ===
    private static final Map<Integer, String> UTF8_TO_PC858 = new HashMap<>();
    static {
        // caractères accentués → octet CP858
        put('à', "\u0085");
        put('â', "\u0083"); put('ä', "\u0084");
        put('æ', "\u0091"); put('ç', "\u0087");
        put('è', "\u008a"); put('é', "\u0082");
        put('ê', "\u0088"); put('ë', "\u0089");
        put('î', "\u008c"); put('ï', "\u008b");
        put('ô', "\u0093"); put('ö', "\u0094");
        put('ù', "\u0097"); put('û', "\u0096");
        put('ü', "\u0081");
        put('À', "\u00b7"); put('Â', "\u00b6");
        put('Ç', "\u0080"); put('È', "\u00d4");
        put('É', "\u0090"); put('Ê', "\u00d2");
        put('Ë', "\u00d3"); put('Î', "\u00d7");
        put('Ï', "\u00d8"); put('Ô', "\u00e2");
        put('Ù', "\u00eb"); put('Û', "\u00ea");
        put('Ü', "\u009a");
        put('Œ', "OE"); put('œ', "oe");
        put('€', "\u00d5");
        put('—', "-"); put('–', "-");
        put('‘', "'"); put('’', "'");
        put('“', "\""); put('”', "\"");
        put('…', "...");
    }
    private static void put(char c, String v) { UTF8_TO_PC858.put((int) c, v); }

    /**
     * Construit le ticket ESC/POS (binaire, chaîne octet-à-octet) à partir d'un HTML.
     *
     * @param html   Le ticket HTML
     * @param baseUrl Base URL pour les images relatives
     * @param openDrawer Ajouter la commande d'ouverture du tiroir-caisse
     * @param images Port de rasterisation des images
     */
    public static String build(String html, String baseUrl, boolean openDrawer, Images images) {
        Map<String, String> imageMap = new LinkedHashMap<>();
        String processed = processImages(html, baseUrl, images, imageMap);

        String escpos = htmlToEscPos(processed);

        for (Map.Entry<String, String> e : imageMap.entrySet()) {
            escpos = escpos.replace(e.getKey(), CENTER + e.getValue());
        }

        if (openDrawer) {
            escpos = OPEN_DRAWER + escpos;
        }
        return escpos;
    }

    /** Encode la chaîne octet-à-octet en octets ISO-8859-1. */
    public static byte[] toBytes(String binary) {
        // binary contient des caractères dans U+0000..U+00FF → 1 octet chacun
        return binary.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ======================================================================
    //  Traitement des images
    // ======================================================================

    static String processImages(String html, String baseUrl, Images images,
                                Map<String, String> imageMap) {
        Matcher m = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"'][^>]*>", CI).matcher(html);
        List<String[]> matches = new ArrayList<>();
        while (m.find()) matches.add(new String[]{m.group(0), m.group(1)});

        int index = 0;
        for (String[] match : matches) {
            String fullTag = match[0];
            String src = match[1];
            String placeholder = "IMAGEPLACEHOLDER" + index + "ENDIMAGE";
            try {
                if (src.startsWith("/") && baseUrl != null && !baseUrl.isEmpty()) {
                    src = baseUrl.replaceAll("/$", "") + src;
                }
                if (src.startsWith("data:")) {
                    // data URI : la balise est simplement retirée
                    html = replaceFirstLiteral(html, fullTag, "");
                } else {
                    if (images == null) throw new Exception("pas de lecteur d'images");
                    String raster = images.rasterFor(src);
                    imageMap.put(placeholder, raster);
                    html = replaceFirstLiteral(html, fullTag, placeholder);
                    index++;
                }
            } catch (Exception e) {
                html = replaceFirstLiteral(html, fullTag, "");
            }
        }
        return html;
    }

    /** Remplace la première occurrence littérale. */
    private static String replaceFirstLiteral(String s, String target, String replacement) {
        int i = s.indexOf(target);
        return i < 0 ? s : s.substring(0, i) + replacement + s.substring(i + target.length());
    }

    // ======================================================================
    //  Conversion HTML → ESC/POS
    // ======================================================================

    public static String htmlToEscPos(String html) {
        String s = INIT + ESC + "t\u0013";
        StringBuilder out = new StringBuilder(s);

        // Extraire le contenu du body si présent
        String body = html;
        Matcher bodyMatch = Pattern.compile("<body[^>]*>([\\s\\S]*?)</body>", CI).matcher(html);
        if (bodyMatch.find()) body = bodyMatch.group(1);

        // Supprimer les balises script et style
        body = replaceAll(
                replaceAll(body, "<script[\\s\\S]*?</script>", ""),
                "<style[\\s\\S]*?</style>", "");

        // Pré-traitement : mise en page deux-colonnes
        body = replaceAll(body,
                "<tr[^>]*>\\s*<t[dh][^>]*>([^<]*)</t[dh]>\\s*<t[dh][^>]*>([^<]*)</t[dh]>\\s*</tr>", CI, m ->
                twoColumns(jsTrim(m.group(1)), jsTrim(m.group(2))) + "\n\n");

        body = replaceAll(body,
                "<h[1-6][^>]*>([\\s\\S]*?)</h[1-6]>", CI, m ->
                jsTrim(stripTags(m.group(1))) + "\n");

        body = replaceAll(body,
                "<p\\b[^>]*>([\\s\\S]*?)</p>", CI, m ->
                jsTrim(stripTags(m.group(1))) + "\n");

        body = replaceAll(
                replaceAll(
                        replaceAll(
                                replaceAll(body,
                                        "<div[^>]*class=\"[^\"]*row[^\"]*\"[^>]*>\\s*<span[^>]*>([\\s\\S]*?)</span>\\s*<span[^>]*>([\\s\\S]*?)</span>\\s*</div>",
                                        CI, m -> twoColumns(
                                                jsTrim(stripTags(m.group(1))),
                                                jsTrim(stripTags(m.group(2)))) + "\n"),
                                "<div[^>]*class=\"[^\"]*dline[^\"]*\"[^>]*>\\s*</div>", DOUBLE_LINE),
                        "<div[^>]*class=\"[^\"]*line[^\"]*\"[^>]*>\\s*</div>", LINE),
                "<hr[^>]*>", LINE);

        // Gestion des sections
        body = replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(
                body,
                "<div[^>]*class=\"[^\"]*section[^\"]*\"[^>]*>(.*?)</div>", CI, m ->
                        BOLD_ON + m.group(1) + BOLD_OFF + "\n" + LINE),
                "</tr>", "\n"),
                "</table>", "\n"),
                "</tbody>", ""),
                "</thead>", ""),
                "<(?:table|thead|tbody|tr)\\b[^>]*>", ""),
                "<br\\s*/?>", "\n");

        // Traitement balise par balise (découpage en conservant les balises)
        boolean isBold = false;
        boolean isCenter = false;
        boolean isBig = false;
        boolean isLarge = false;

        Matcher tm = Pattern.compile("<[^>]+>").matcher(body);
        List<String> tokens = new ArrayList<>();
        int last = 0;
        while (tm.find()) {
            tokens.add(body.substring(last, tm.start()));
            tokens.add(tm.group());
            last = tm.end();
        }
        tokens.add(body.substring(last));

        for (String token : tokens) {
            if (token.isEmpty()) continue;

            if (token.startsWith("<")) {
                String tag = token.toLowerCase(Locale.ROOT);

                if (has(tag, "^</(?:div|p|li|h[1-6])>")) {
                    if (isBig) { out.append(ESC + "!\u0000"); isBig = false; }
                    if (isLarge) { out.append(ESC + "!\u0000"); isLarge = false; }
                    if (isBold) { out.append(BOLD_OFF); isBold = false; }
                    if (isCenter) { out.append(LEFT); isCenter = false; }
                    out.append('\n');
                } else if (has(tag, "^</span")) {
                    if (isBig) { out.append(ESC + "!\u0000"); isBig = false; }
                    if (isLarge) { out.append(ESC + "!\u0000"); isLarge = false; }
                    if (isBold) { out.append(BOLD_OFF); isBold = false; }
                    if (isCenter) { out.append(LEFT); isCenter = false; }
                } else if (tag.equals("</b>") || tag.equals("</strong>")) {
                    out.append(BOLD_OFF);
                    isBold = false;
                } else {
                    // ===== Classes spécifiques du ticket =====
                    if (has(tag, "class=\"[^\"]*order-num[^\"]*\"")) {
                        out.append(CENTER).append(BOLD_ON).append(DOUBLE_ON);
                        isCenter = true; isBig = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*big-table[^\"]*\"")) {
                        out.append('\n').append(CENTER).append(BOLD_ON).append(DOUBLE_ON);
                        isCenter = true; isBig = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*type-info[^\"]*\"")) {
                        out.append(CENTER).append(BOLD_ON).append(DOUBLE_ON);
                        isCenter = true; isBig = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*item[^\"]*\"") && !has(tag, "comment")) {
                        out.append(ESC + "!\u0030").append(BOLD_ON);
                        isBig = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*comment[^\"]*\"")) {
                        out.append(ESC + "!\u0010").append(BOLD_ON);
                        isLarge = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*server[^\"]*\"")) {
                        out.append(ESC + "!\u0010").append(CENTER);
                        isLarge = true; isCenter = true;
                    } else if (has(tag, "class=\"[^\"]*big[^\"]*\"") && !has(tag, "big-table")) {
                        out.append(ESC + "!\u0030").append(CENTER).append(BOLD_ON);
                        isCenter = true; isBig = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*title[^\"]*\"") && !has(tag, "subtitle")) {
                        out.append(CENTER).append(DOUBLE_ON).append(BOLD_ON);
                        isCenter = true; isBold = true; isBig = true;
                    } else if (has(tag, "class=\"[^\"]*subtitle[^\"]*\"")) {
                        out.append(CENTER);
                        isCenter = true;
                    } else if (has(tag, "class=\"[^\"]*info[^\"]*\"")) {
                        out.append(CENTER);
                        isCenter = true;
                    } else if (has(tag, "class=\"[^\"]*footer[^\"]*\"")) {
                        out.append(CENTER);
                        isCenter = true;
                    } else if (has(tag, "class=\"[^\"]*(?:pay|type-badge)[^\"]*\"")) {
                        out.append(CENTER).append(BOLD_ON);
                        isCenter = true; isBold = true;
                    } else if (has(tag, "class=\"[^\"]*bold[^\"]*\"")) {
                        out.append(BOLD_ON);
                        isBold = true;
                    } else if (has(tag, "class=\"[^\"]*center[^\"]*\"")) {
                        out.append(CENTER);
                        isCenter = true;
                    } else if (tag.equals("<b>") || tag.equals("<strong>")) {
                        out.append(BOLD_ON);
                        isBold = true;
                    }
                }
            } else {
                // Texte brut avec entités HTML
                String text = token
                        .replace("&amp;", "&")
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&nbsp;", " ")
                        .replace("&quot;", "\"")
                        .replace("&#39;", "'")
                        .replace("&egrave;", "è")
                        .replace("&eacute;", "é")
                        .replace("&agrave;", "à")
                        .replace("&acirc;", "â")
                        .replace("&ecirc;", "ê")
                        .replace("&icirc;", "î")
                        .replace("&ocirc;", "ô")
                        .replace("&ucirc;", "û")
                        .replace("&ccedil;", "ç")
                        .replace("&euro;", "€")
                        .replace("&#8364;", "€")
                        .replace("&#62;", ">");

                text = utf8ToPC858(text);
                String[] lines = text.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    String line = jsTrim(lines[i]);
                    if (!line.isEmpty()) out.append(line);
                    if (i < lines.length - 1) out.append('\n');
                }
            }
        }

        String result = out.toString().replaceAll("\n{3,}", "\n\n");
        // Retire les sauts de ligne en tête du contenu qui suit le préfixe initial
        String initPart = result.substring(0, s.length());
        String contentPart = result.substring(s.length()).replaceAll("^\n+", "");
        result = initPart + contentPart;
        result += ESC + "d\u0004" + GS + "V\u0001";
        return result;
    }

    // ----------------------------------------------------------------------
    // Helpers regex / chaînes
    // ----------------------------------------------------------------------

    private interface Repl { String apply(Matcher m) ; }

    private static String replaceAll(String input, String regex, int flags, Repl repl) {
        Matcher m = Pattern.compile(regex, flags).matcher(input);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            sb.append(input, last, m.start());
            sb.append(repl.apply(m));
            last = m.end();
        }
        sb.append(input, last, input.length());
        return sb.toString();
    }

    private static String replaceAll(String input, String regex, String literal) {
        return replaceAll(input, regex, CI, m -> literal);
    }

    private static boolean has(String s, String regex) {
        return Pattern.compile(regex).matcher(s).find();
    }

    /** trim() JavaScript : retire WhiteSpace + LineTerminator en bordure. */
    static String jsTrim(String s) {
        int start = 0, end = s.length();
        while (start < end && isJsSpace(s.charAt(start))) start++;
        while (end > start && isJsSpace(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    private static boolean isJsSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == 0x0B || c == 0x0C
                || c == '\r' || c == 0xA0 || c == 0x1680
                || (c >= 0x2000 && c <= 0x200A) || c == 0x2028 || c == 0x2029
                || c == 0x202F || c == 0x205F || c == 0x3000 || c == 0xFEFF;
    }

    private static String stripTags(String s) {
        return s.replaceAll("<[^>]+>", "");
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    private static String twoColumns(String l, String r) {
        int spaces = MAX_WIDTH - l.length() - r.length();
        return l + repeat(" ", Math.max(1, spaces)) + r;
    }

    /**
     * Conversion d'encodage UTF-8 → CP858, point de code par point de code.
     * Les caractères non ASCII absents de la table deviennent '?'.
     */
    static String utf8ToPC858(String text) {
        StringBuilder result = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String mapped = UTF8_TO_PC858.get(cp);
            if (mapped != null) {
                result.append(mapped);
            } else if (cp < 0x80) {
                result.appendCodePoint(cp);
            } else {
                result.append('?');
            }
        });
        return result.toString();
    }

    // ======================================================================
    //  Raster depuis des pixels ARGB
    // ======================================================================

    /**
     * Génère le raster (octets) depuis un tableau de pixels ARGB.
     * Resize avec le plus-proche-voisin si width &gt; maxWidth, seuil 128 luminance.
     * Les pixels transparents (alpha &lt; 128) sont traités comme blancs.
     *
     * @return chaîne binaire (i-ème octet = code &amp; 0xFF) prête pour {@link #toBytes}.
     */
    public static String rasterFromArgb(int[] argb, int width, int height, int maxWidth) {
        int[] px = argb;
        if (width > maxWidth) {
            int newHeight = Math.round((float) height * maxWidth / width);
            int[] dst = new int[maxWidth * newHeight];
            double xRatio = (double) width / maxWidth;
            double yRatio = (double) height / newHeight;
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < maxWidth; x++) {
                    int sx = (int) Math.floor(x * xRatio);
                    int sy = (int) Math.floor(y * yRatio);
                    dst[y * maxWidth + x] = argb[sy * width + sx];
                }
            }
            px = dst;
            width = maxWidth;
            height = newHeight;
        }

        // Largeur alignée sur 8 pixels
        int w = width - (width % 8);
        int widthInBytes = w / 8;

        byte[] bitmap = new byte[widthInBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * width + x];
                int alpha = (c >>> 24) & 0xFF;
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                double gray = (alpha < 128) ? 255 : (r * 0.299 + g * 0.587 + b * 0.114);
                if (gray < 128) {
                    int byteIdx = y * widthInBytes + x / 8;
                    int bitIdx = 7 - (x % 8);
                    bitmap[byteIdx] |= (byte) (1 << bitIdx);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        int[] header = {0x1D, 0x76, 0x30, 0x00,
                widthInBytes & 0xFF, (widthInBytes >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF};
        for (int v : header) sb.append((char) v);
        for (byte v : bitmap) sb.append((char) (v & 0xFF));
        return sb.toString();
    }
}
