/* Stand-in for the host platform's parsed licence file. The stand-in never produces one (see LNParse). */
package ln;

public class LNBean {
}
