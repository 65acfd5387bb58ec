// Stand-in for the ZqlParser class of the Zql SQL parser (package Zql), which no registry serves:
// reads one SELECT statement ending with ';' and finds the table names of its FROM clause.
package Zql;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZqlParser {

  InputStream in;

  public ZqlParser() {
  }

  public void initParser(InputStream in) {
    this.in = in;
  }

  /** the next statement; a ZQuery for a SELECT, an Exception for anything else */
  public ZQuery readStatement() throws Exception {
    List<String> t = tokens();
    if (t.isEmpty() || !t.get(0).equalsIgnoreCase("select"))
      throw new Exception("not a SELECT statement: " + String.join(" ", t));
    ZQuery q = new ZQuery();
    int i = 1;
    while (i < t.size() && !t.get(i).equals("from"))
      i = t.get(i).equals("(") ? skip(t, i) + 1 : i + 1;
    // table [[as] alias] {, table [[as] alias]} up to the next keyword; (sub queries) are skipped
    boolean expectTable = true;
    for (i++; i < t.size(); i++) {
      String s = t.get(i);
      if (s.equals(";") || s.equals(")") || s.equals("where") || s.equals("group") || s.equals("order")
          || s.equals("having") || s.equals("union") || s.equals("limit"))
        break;
      if (s.equals(",") || s.equals("join"))
        expectTable = true;
      else if (expectTable && !s.equals("(")) {
        q.from.add(s);
        expectTable = false;
      } else if (s.equals("(")) {
        i = skip(t, i);
        expectTable = false;
      }
    }
    if (q.from.isEmpty())
      throw new Exception("no FROM clause");
    return q;
  }

  /** index of the ')' closing the '(' at i */
  int skip(List<String> t, int i) {
    for (int depth = 0; i < t.size(); i++) {
      if (t.get(i).equals("("))
        depth++;
      else if (t.get(i).equals(")") && --depth == 0)
        break;
    }
    return i;
  }

  /** words (keywords lower-cased), 'strings' and punctuation up to the first ';' outside a string */
  List<String> tokens() throws IOException {
    List<String> t = new ArrayList<String>();
    StringBuilder w = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '"') {
        w.append((char) c);
        continue;
      }
      word(t, w);
      if (c == '\'') {
        StringBuilder s = new StringBuilder("'");
        while ((c = in.read()) != -1 && c != '\'')
          s.append((char) c);
        t.add(s.append('\'').toString());
      } else if (!Character.isWhitespace(c)) {
        t.add(String.valueOf((char) c));
        if (c == ';')
          return t;
      }
    }
    word(t, w);
    return t;
  }

  static final String KEYWORDS = " select from where group order having union limit as join ";

  void word(List<String> t, StringBuilder w) {
    if (w.length() == 0)
      return;
    String s = w.toString();
    t.add(KEYWORDS.contains(" " + s.toLowerCase() + " ") ? s.toLowerCase() : s);
    w.setLength(0);
  }
}
