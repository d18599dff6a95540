package app.norvitro.pos.impression;

import static app.norvitro.pos.impression.TicketEscPos.BOLD_OFF;
import static app.norvitro.pos.impression.TicketEscPos.BOLD_ON;
import static app.norvitro.pos.impression.TicketEscPos.CENTER;
import static app.norvitro.pos.impression.TicketEscPos.DOUBLE_LINE;
import static app.norvitro.pos.impression.TicketEscPos.DOUBLE_ON;
import static app.norvitro.pos.impression.TicketEscPos.ESC;
import static app.norvitro.pos.impression.TicketEscPos.GS;
import static app.norvitro.pos.impression.TicketEscPos.INIT;
import static app.norvitro.pos.impression.TicketEscPos.LEFT;
import static app.norvitro.pos.impression.TicketEscPos.LINE;
import static app.norvitro.pos.impression.TicketEscPos.OPEN_DRAWER;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TicketEscPosTest {

    static final String DEBUT = INIT + ESC + "t\u0013";
    static final String FIN = ESC + "d\u0004" + GS + "V\u0001";

    @Test
    public void unTicketDevientDeLEscPos() {
        String html = "<html><body><div class=\"title\">Café Norvi</div>"
                + "<table><tr><td>Pain</td><td>2,50</td></tr></table>"
                + "<div class=\"line\"></div>"
                + "<div class=\"section\">Plats</div>"
                + "<div class=\"item\">1 x Crêpe</div>"
                + "<div class=\"comment\">sans sucre</div>"
                + "<div class=\"dline\"></div>"
                + "<div>Total <b>12 &euro;</b><br>Merci &amp; &agrave; bient&ocirc;t</div>"
                + "</body></html>";
        String attendu = OPEN_DRAWER + DEBUT
                + CENTER + DOUBLE_ON + BOLD_ON + "Caf\u0082 Norvi" + ESC + "!\u0000" + BOLD_OFF + LEFT + "\n"
                + "Pain" + " ".repeat(40) + "2,50\n\n"
                + LINE
                + BOLD_ON + "Plats" + BOLD_OFF + "\n" + LINE
                + ESC + "!0" + BOLD_ON + "1 x Cr\u0088pe" + ESC + "!\u0000" + BOLD_OFF + "\n"
                + ESC + "!\u0010" + BOLD_ON + "sans sucre" + ESC + "!\u0000" + BOLD_OFF + "\n"
                + DOUBLE_LINE
                + "Total" + BOLD_ON + "12 \u00d5" + BOLD_OFF + "\n"
                + "Merci & \u0085 bient\u0093t\n"
                + FIN;
        assertEquals(attendu, TicketEscPos.build(html, null, true, null));
    }

    @Test
    public void titresParagraphesEtFiletsSontDesLignes() {
        String html = "<h2>Reçu <i>n°</i> 12</h2><p>Œuf</p><hr/><pre>x</pre>";
        assertEquals(DEBUT + "Re\u0087u n? 12\nOEuf\n" + LINE + "x" + FIN, TicketEscPos.htmlToEscPos(html));
    }

    @Test
    public void lesImagesParUrlSontRasteriseesEtLesDataRetirees() {
        List<String> demandees = new ArrayList<>();
        String ticket = TicketEscPos.build(
                "<img src=\"/logo.png\"><div>A</div><img src=\"data:image/png;base64,AAAA\">",
                "http://127.0.0.1:8080/", false, src -> { demandees.add(src); return "RASTER"; });
        assertEquals(List.of("http://127.0.0.1:8080/logo.png"), demandees);
        assertEquals(DEBUT + CENTER + "RASTER" + "A\n" + FIN, ticket);
    }

    @Test
    public void leRasterPorteSonEnTeteEtSeReduitALaLargeur() {
        int noir = 0xff000000, blanc = 0xffffffff, transparent = 0x00000000;
        int[] pixels = new int[16 * 2];
        for (int y = 0; y < 2; y++) for (int x = 0; x < 16; x++) pixels[y * 16 + x] = (x < 8) ? noir : blanc;
        pixels[16 + 15] = transparent;
        assertEquals(GS + "v0\u0000\u0002\u0000\u0002\u0000" + "\u00ff\u0000\u00ff\u0000",
                TicketEscPos.rasterFromArgb(pixels, 16, 2, 576));
        // trop large : réduit à 8 points, la hauteur suit.
        assertEquals(GS + "v0\u0000\u0001\u0000\u0001\u0000" + "\u00f0",
                TicketEscPos.rasterFromArgb(pixels, 16, 2, 8));
    }
}
