import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Chops a string into tokens: words, numbers, quoted strings,
 * parenthesized groups and symbols.  The string is specified at
 * creation time, and next cuts the next token off at each invocation.
 * White space is skipped between tokens; backslash escapes are used in
 * quotes; comment, quote and paren delimiters are configurable.
 */
public class Tokenizer {

    /** the string being tokenized */
    private String str;

    /** the index of the next character */
    private int loc;

    /** The attributes (tokens, quotes, etc) */
    private TokenizerAttributes attribs;

    /** Sets and stores the attributes of a tokenizer: the strings to
     * recognize as tokens, the escape sequences in quotes, the
     * comment delimiters, the quoted strings, and the paren
     * delimiters.  Normal strings are used for these.
     */
    public static class TokenizerAttributes {
        /** the multi-character tokens */
        private Collection<String> multiCharTokens;

        /** escape sequences: a map is used where the key is the
         * escaped character (typeically 'n') and the value is its
         * unescaped character (typically '\n')
         */
        private Map<Character,Character> escapes;

        /** Comment convention 1: special tokens that signify the
         * beginning of a comment.  We use a map (rather than a list)
         * so we can match the beginning and ending comment token
         */
        private Map<String,String> comments;

        /** Comment convention 2: map of opening quote character to
         * closing one (may be the same character
         */
        private Map<String,String> quotes;

        /** Comment convention 3: map of opening paren character to
         * closing one.  The difference between this and quote is that
         * this includes the match in the resulting token, and the
         * quote does not
         */
        private Map<String,String> parens;

        public TokenizerAttributes() {
            /** the multi-character tokens */
            multiCharTokens = new LinkedList<String>();
            
            /** escape sequences: a map is used where the key is the
             * escaped character (typeically 'n') and the value is its
             * unescaped character (typically '\n')
             */
            escapes = new HashMap<Character,Character>();
            
            /** Comment convention 1: special tokens that signify the
             * beginning of a comment.  We use a map (rather than a list)
             * so we can match the beginning and ending comment token
             */
            comments= new HashMap<String,String>();
            
            /** Comment convention 2: map of opening quote character to
             * closing one (may be the same character
             */
            quotes= new HashMap<String,String>();
            
            /** Comment convention 3: map of opening paren character to
             * closing one.  The difference between this and quote is that
             * this includes the match in the resulting token, and the
             * quote does not
             */
            parens= new HashMap<String,String>();
        }

        /**
         * The contents are replaced and the object is kept, so every tokenizer holding this
         * attributes object sees the new set.
         */
        public void setTokens(Collection<String> tokens) {
            multiCharTokens.clear();
            multiCharTokens.addAll(tokens);
        }

        public void setEscapes(Map <Character,Character> escapes) {
            this.escapes.clear();
            this.escapes.putAll(escapes);
        }

        public void setComments(Map<String,String> comments) {
            this.comments.clear();
            this.comments.putAll(comments);
        }

        public void setQuotes(Map<String,String> quotes) {
            this.quotes.clear();
            this.quotes.putAll(quotes);
        }

        public void setParens(Map<String,String> parens) {
            this.parens.clear();
            this.parens.putAll(parens);
        }

        public void addToken(String token) { multiCharTokens.add(token); }

        public void addEscape(char key, char output) { escapes.put(key, output); }

        /**
         * When the opener is longer than one character, it must also be added as a token to be
         * recognized.
         */
        public void addComment(String open, String close) { comments.put(open,close);}

        /** 
            Adds a single-line comment, or one that has no terminating
            token: anything is allowed until the end of the line.
        */
        public void addComment(String open) { comments.put(open,""); }

        public void addQuote(String open, String close) { quotes.put(open,close); }

        /** Adds a quote that terminates at a repeat of itself (e.g. addQuote("\"")) */
        public void addQuote(String repClose) { addQuote(repClose,repClose); }

        public void addParen(String open, String close) { parens.put(open,close); }
    }

    /** The type of the  token */
    public enum TokenType { WORD, NUMBER, SYMBOL, STRING, PAREN };

    /** a single token object */
    public static class Token {
        /** The token value */
        private String str;

        /** The token type */
        private TokenType type;

        /** The returned tokenizer if appropriate */
        private Tokenizer tok;

        /** The paren open characters, if appropriate */
        private String par;

        private Token(String str, TokenType type) {
            this.str=str;
            this.type=type;
        }
        private Token(String str, TokenType type, String par) {
            this(str,type);
            this.par=par;
        }
        private Token(String str, TokenType type, String par, Tokenizer tok) {
            this(str,type,par);
            // The sub-tokenizer scans only the group's inner text but shares this tokenizer's
            // attributes object, so tokens or quotes added to either one apply to both.
            this.tok=new Tokenizer(this.str, tok.getAttributes());
        }

        public TokenType getType() { return type; }
        public String toString() { return str; }
        public Tokenizer toTokenizer() { return tok; }
    }

    /** This is thrown if there was some kind of syntax error (missing
     * closing paren, missing ending quote, bad escape sequence, etc.
     */
    public static class TokenizerException extends RuntimeException {
        public TokenizerException() {
            super();
        }
        public TokenizerException(String str) {
            super(str);
        }
    }

    /** returns a good starting list of tokens for a C-style lexer */
    public static List<String> getStandardTokens() {
        List<String> strings = new LinkedList<String>();
        strings.add("++");
        strings.add("--");
        strings.add("+=");
        strings.add("-=");
        strings.add("*=");
        strings.add("/=");
        strings.add("%=");
        strings.add("&=");
        strings.add("|=");
        strings.add("^=");
        strings.add("&&");
        strings.add("||");
        strings.add("<<");
        strings.add(">>");
        // Listing order is irrelevant because the longest match wins.
        strings.add(">>>");
        strings.add("<<=");
        strings.add(">>=");
        strings.add(">>>=");
        strings.add("==");
        strings.add("!=");
        strings.add("<=");
        strings.add(">=");
        strings.add("//");
        strings.add("/*");
        strings.add("*/");
        return strings;
    }

    /** returns a good starting list of string escapes for a C-style lexer */
    public static Map<Character,Character> getStandardEscapes() {
        Map<Character,Character> ret = new HashMap<Character,Character>();
        ret.put('n','\n');
        ret.put('r','\r');
        ret.put('t','\t');
        // Both quote characters can be escaped, so either kind of quote can be written inside the
        // other.
        ret.put('"','"');
        ret.put('\'','\'');
        ret.put('\\','\\');
        return ret;
    }

    /** returns a good starting list of tokens and escapes for a C-style lexer */
    public static TokenizerAttributes getStandardAttributes() {
        TokenizerAttributes ret=new TokenizerAttributes();
        ret.setTokens(getStandardTokens());
        ret.setEscapes(getStandardEscapes());
        ret.addComment("//");
        ret.addComment("/*","*/");
        ret.addQuote("\"");
        ret.addQuote("'");
        ret.addParen("(",")");
        ret.addParen("[","]");
        ret.addParen("{","}");
        return ret;
    }

    /** Creates an empty tokenizer, with no tokens or escapes */
    public Tokenizer() { this("");}

    /** Creates a tokenizer for the string with no tokens or escapes */
    public Tokenizer(String str) { this(str,new LinkedList<String>(),new HashMap<Character,Character>()); }

    /** Creates a tokenizer for the string with the specified tokens and escapes */
    public Tokenizer(String str, Collection<String> multiCharTokens, Map<Character,Character> escapes) {
        if (str==null) str="";
        this.attribs=new TokenizerAttributes();
        // The caller's collection and map are stored, not copied, so addToken and addEscape change
        // the caller's objects. Comments, quotes and parens start out empty.
        this.attribs.multiCharTokens=multiCharTokens;
        this.attribs.escapes=escapes;
        setString(str);
    }

    /** Creates a tokenizer for the string with the specified attributes */
    public Tokenizer(String str, TokenizerAttributes attribs) {
        if (str==null) str="";
        // The attributes object is shared by reference, not copied.
        this.attribs=attribs;
        setString(str);
    }

    /** Sets the string to be tokenized and resets to the start */
    public void setString(String str) {
        this.str=str;
        this.loc=0;
        // Leading whitespace is skipped at once, so loc starts on the first token character.
        skipws();
    }

    /** Gets the attributes (tokens, etc) for this tokenizer */
    public TokenizerAttributes getAttributes() {
        return attribs;
    }

    /** Adds a new token */
    public void addToken(String token) {
        attribs.addToken(token);
    }

    /** Adds a new character escape code */
    public void addEscape(char key, char output) {
        attribs.addEscape(key,output);
    }

    /** Adds a multi-character token for comments */
    public void addComment(String open, String close) {
        attribs.addComment(open,close);
    }

    /** 
        Adds a single-line comment token:, or one that has no
        terminating token: anything is allowed until the end of the
        line.
    */
    public void addComment(String open) {
        attribs.addComment(open);
    }

    /** Adds a multi-character token for quotes */
    public void addQuote(String open, String close) {
        attribs.addQuote(open,close);
    }

    /** Adds a character token for repeated starting and ending quote characters (e.g. '"') */
    public void addQuote(String repeatChar) {
        addQuote(repeatChar,repeatChar);
    }

    /** Adds a multi-character token for parenthesized characters */
    public void addParen(String open, String close) {
        attribs.addParen(open,close);
    }

    /** if it is whitespace, increments the location pointer */
    private void skipws() {
        while (loc<str.length()) {
            if (!Character.isWhitespace(str.charAt(loc))) return;
            loc++;
        }
    }

    /** returns the character at the current location, and advances the location */
    public char nextChar() {
        // There is no bounds check; callers must make sure loc < str.length(), or charAt throws.
        char ret=str.charAt(loc);
        loc=loc+1;
        return ret;
    }

    /** Returns the next token, or null if we're at the end of the
        string.  This just collects the character sequence, ignoring
        comments, quotes, and parens.  It's public, so you can use it
        on sub-Tokenizers immediately after the creation of a paren
        token, or in other curious ways.  These characters are read
        into tokens:
        <ul>
           <li> letters, underscore, @, #, $: these start a word that
                lasts as long as we get a contiguous sequence of them
                or digits.  E.g. Ab_@#$1 is one token
        <li> digits, or a dot followed by a digit: make a number token
             as long as we get digits, letters or dots.  E.g. .1234
        <li> anything else: if it is listed in multiCharTokens, that
             is returned.  Otherwise, the single character is returned.
        </ul>
        
        On the other hand, next() also detects comment, paren, and
        quote tokens, and discards comments, returns parens token
        [including the type of paren in the string], and returns the
        quoted string [without the quotes and with escapes
        converted.]  The up side is that nextSimpleToken will always
        advance you to the next token, whereas next() will possibly
        throw exceptions because of mismatches (e.g. quote without an
        ending quote, a paren without a closing one, etc.)
    */
    public Token nextSimpleToken() {
        skipws();
        TokenType type;
        // Returns null for an empty or all-whitespace remainder.
        if (loc>=str.length()) return null;
        char c=str.charAt(loc);
        int start=loc;
        int end=loc;
        if ((Character.isLetter(c))||(c=='_')||(c=='@')||(c=='#')||(c=='$')) {
            type=TokenType.WORD;
            while (end<str.length()) {
                char c2=str.charAt(end);
                if (!((Character.isLetter(c2))||(Character.isDigit(c2))||(c2=='_')||(c2=='@')||(c2=='#')||(c2=='$')))
                    break;
                end++;
            }
        } else if ((Character.isDigit(c))||((c=='.')&&(loc+1<str.length())&&(Character.isDigit(str.charAt(loc+1))))) {
            type=TokenType.NUMBER;
            while (end<str.length()) {
                char c2=str.charAt(end);
                if (!((Character.isDigit(c2))||(Character.isLetter(c2))||(c2=='.')))
                    break;
                end++;
            }
        } else {
            type=TokenType.SYMBOL;
            // find the longest multi-character token...
            end=loc+1;
            for (String token : attribs.multiCharTokens) {
                // Only a token longer than the current match and matching at loc replaces it, so
                // the list order does not matter: at ">>>=x", ">>" gives length 2, ">>>" gives 3
                // and ">>>=" gives 4.
                if ((token.length()>(end-loc))&&(loc+token.length()<=str.length())&&(str.substring(loc,loc+token.length()).equals(token))) {
                    end=loc+token.length();
                }
            }
        }
        loc=end;
        return new Token(str.substring(start,end),type);
    }

    /** Returns the next token, or null if we're at the end of the
        string.  This also detects comment, paren, and quote tokens,
        discarding comments, returning parens token [including the
        type of paren in the string], and returning the quoted string
        [without the quotes and with escapes converted.]  The up side
        is that nextSimpleToken will always advance you to the next
        token, whereas next() will possibly throw exceptions because
        of mismatches (e.g. quote without an ending quote, a paren
        without a closing one, etc.)
    */
    public Token next() {
        Token ret=nextSimpleToken();
        if (ret==null) return null;
        // Comment, quote and paren openers are looked up by the text of one simple token, so any
        // opener longer than one character must also be in multiCharTokens or it arrives split up.
        if (attribs.comments.containsKey(ret.toString())) {
            // this is a comment
            String close = attribs.comments.get(ret.toString());
            // An empty closer marks a line comment, as registered by addComment(open).
            if (close.equals("")) {
                int nloc=str.indexOf("\n",loc);
                int rloc=str.indexOf("\r",loc);
                if (nloc==-1) nloc=str.length();
                if (rloc==-1) rloc=str.length();
                // The comment stops at whichever of "\n" or "\r" comes first; one that is missing
                // counts as the end of the string.
                loc=Math.min(nloc,rloc);
            } else {
                int i=str.indexOf(close,loc);
                // An unterminated block comment swallows the rest of the string without an
                // exception. loc then ends past the string's length, and the following calls
                // return null.
                if (i==-1) i=str.length();
                loc=i+close.length();
            }
            skipws();
            // Each comment that directly follows another adds one level of recursion.
            return next();
        } else if (attribs.parens.containsKey(ret.toString())) {
            // we need to find the ending character
            int start = loc;
            String open = ret.toString();
            String close = attribs.parens.get(ret.toString());
            boolean found=false;
            int end=loc;
            // Scanning with next() rather than nextSimpleToken() treats nested parens, quotes and
            // comments as single units, so a closer inside a string or an inner group does not end
            // this one.
            while (loc<str.length()) {
                // Remembered before each token is read, so the group text stops before the closer
                // and any whitespace in front of it: "(a (b) )" yields "a (b)".
                end=loc;
                ret=next();
                if (ret==null) break;
                // The closer must come back from nextSimpleToken as one SYMBOL; a closer that
                // lexes as a word or number never matches. Stray closers of other kinds stay in
                // the text as ordinary symbols.
                if ((ret.getType()==TokenType.SYMBOL)&&(ret.toString().equals(close))) {
                    found=true;
                    break;
                }
            }
            if (!found) throw new TokenizerException("Missing ending "+close);
            // The token keeps the inner text without either delimiter, and the opener is stored
            // separately; loc already sits after the closer.
            return new Token(str.substring(start,end),TokenType.PAREN,open,this);
        } else if (attribs.quotes.containsKey(ret.toString())) {
            // we need to find the ending quote
            String scanned=ret.toString();
            String close= attribs.quotes.get(ret.toString());
            StringBuffer buff = new StringBuffer();
            boolean found=false;
            while (loc<str.length()) {
                // The closer is tested before each character is read, so an escaped quote such as
                // \" is consumed with its backslash and does not end the string. Whitespace inside
                // quotes is kept because nextChar does not skip it.
                if (str.startsWith(close,loc)) {
                    found=true;
                    loc=loc+close.length();
                    break;
                }
                char c=nextChar();
                // A backslash at the very end stays as text, and the quote is reported missing.
                if ((c=='\\')&&(loc<str.length())) {
                    char d=nextChar();
                    // The escape map is checked first, so a configured entry for a digit, 'x' or
                    // 'u' takes the place of the numeric forms below.
                    if (attribs.escapes.containsKey(d)) {
                        buff.append(attribs.escapes.get(d));
                    } else if ("01234567".indexOf(d)>=0) {
                        // an octal escape of up to three digits
                        loc=loc-1;
                        String octal="";
                        while (loc<str.length()) {
                            char digit=str.charAt(loc);
                            // Takes at most three digits, and only while the value fits
                            // a byte, 255 included: "\101" gives 65, which is 'A'.
                            if (("01234567".indexOf(digit)<0)||(octal.length()>=3)||
                                (Integer.parseInt(octal+digit,8)>255))
                                break;
                            octal=octal+digit;
                            loc++;
                        }
                        buff.append((char)Integer.parseInt(octal,8));
                    } else if ((d=='x')&&(loc+2<=str.length())&&(str.substring(loc,loc+2).matches("[0-9a-fA-F]{2}"))) {
                        buff.append((char)Integer.parseInt(str.substring(loc,loc+2),16));
                        loc=loc+2;
                    } else if ((d=='u')&&(loc+4<=str.length())&&(str.substring(loc,loc+4).matches("[0-9a-fA-F]{4}"))) {
                        buff.append((char)Integer.parseInt(str.substring(loc,loc+4),16));
                        loc=loc+4;
                    } else {
                        throw new TokenizerException("Bad escape sequence \\"+d);
                    }
                } else {
                    buff.append(c);
                }
            }
            // The message includes the text collected so far, which helps locate where the quote
            // opened.
            if (!found) throw new TokenizerException("Missing ending "+close+" after "+buff.toString());
            return new Token(buff.toString(),TokenType.STRING,scanned);
        } else {
            // otherwise, just return the token
            return ret;
        }
    }
            
    /** just feed in a string to tokenize and some tokens, and it prints out
        the tokens
    */
    public static void main (String [] argv) throws IOException {
        // Tokens from the command line are added on top of the standard set.
        Tokenizer tk = new Tokenizer("",getStandardAttributes());
        for (String tok : argv) {
            tk.addToken(tok);
        }
        BufferedReader reader=new BufferedReader(new InputStreamReader(System.in));
        String in=null;
        // Reading stops at the end of input or at the first empty line.
        while (((in=reader.readLine())!=null)&&(!in.equals(""))) {
            tk.setString(in);
            Token tok;
            while ((tok=tk.next())!=null) {
                System.out.println(tok.getType()+": "+tok.toString());
            }
        }
    }

    public String toString() {
        // Debug form shows the string and position, e.g. "a+b@1" after "a" is read.
        return str+"@"+loc;
    }
}
