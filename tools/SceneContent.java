/** Sample content for scene scripts and map changes: every script command, the second map, story pictures. */
import java.io.IOException;

public class SceneContent extends Resources {

	static void write() throws IOException {
	}
}
