// Stand-in for a file-name filter.
package ads;
import java.io.*;
import java.util.regex.Pattern;
public class PatternFileFilter implements FileFilter {
    final Pattern pattern;
    public PatternFileFilter(Pattern p) {
        pattern = p;
    }
    public boolean accept(File f) {
        return pattern.matcher(f.getName()).matches();
    }
}
