import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * A second start of Init in a new JVM on the same home folder, as a restart of the phone. It
 * prints what the game came up with and ends.
 */
public final class Restart {
    private Restart() {
    }

    public static void main(String[] arguments) throws Exception {
        Phone.start(new File(arguments[0]));
        System.out.println("RESTART " + MainCanvas.state + " " + Strings.currentLanguage() + " " + InvaderGame.soundSetting + " " + InvaderGame.vibrationSetting + " " + InvaderGame.hiScore);
        System.exit(0);
    }

    /**
     * Runs the second start and returns its line: state, language, sound and vibration settings
     * and hi-score, split on spaces.
     */
    static String[] run(File home) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "Restart", home.getPath()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String result = null;
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            if (line.startsWith("RESTART ")) {
                result = line;
            }
        }
        process.waitFor();
        if (result == null) {
            throw new AssertionError("the second start printed nothing");
        }
        return result.substring(8).split(" ");
    }
}
