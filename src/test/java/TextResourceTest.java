import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language texts, as the program reads them from the resource shipped in the jar. */
public class TextResourceTest {

    @Test
    public void readsValuesAndNamesWhatIsMissing() {
        TextResource text = new TextResource("/ru.lang");
        assertEquals("Отправить файл", text.get("send"));
        assertEquals("Подключение к irc.test:6667", text.getFormatted("connecting", "irc.test:6667"));
        // A missing key gives an error text naming the file and the key, not null.
        assertEquals("Error /ru.lang 'nothing' not found!", text.get("nothing"));
        // A file that cannot be read makes every get return the read error.
        assertEquals("Error read /none.lang", new TextResource("/none.lang").get("send"));
    }
}
