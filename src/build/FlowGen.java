/** Build-time generator (placeholder, to be written): writes binary resources into the folder given. */
public class FlowGen {
    public static void main(String[] args) throws Exception {
        new java.io.File(args[0]).mkdirs();
    }
}
