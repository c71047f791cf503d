/** Sample content for the pause menu and the ending: the credits. */
import java.io.IOException;

public class EndingContent extends Resources {

	static final String[] CREDITS = {"The end", "Thanks for playing"};

	static void write() throws IOException {
	}
}
