/*
 * Implements an interpreter for a small line-based language: compile turns the source text into a
 * tree of blocks (root, try bodies, catch handlers and macro bodies) holding calls, retries and
 * assignments, and run executes that tree. Errors travel as TryException, whose message is the
 * language-level exception name that catch clauses match on. Every statement reads and writes one
 * shared variables table through getVariable and setVariable, where certain names such as output,
 * input, rand, int, number, arsize, arvalue and throw have side effects. The macros table is
 * rebuilt by each compile before anything runs, and the inherited stop flag makes running
 * statements skip their work.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Overrides ProgLang.run(String); the inner statement classes are non-static, so they all share
 * this instance's variables, macros and rand.
 */
public class Try extends ProgLang {
   /**
    * Holds Double, Integer, String or Object[] values; a null assignment removes the key, so a
    * missing name and a null value read the same.
    */
   private Hashtable<String, Object> variables = new Hashtable<String, Object>();
   /**
    * Compile replaces this table, so a program sees only the macros it defines; names are matched
    * case-sensitively.
    */
   private Hashtable<String, TryMacro> macros = new Hashtable<String, TryMacro>();
   /**
    * Reseeded whenever a number is assigned to rand; each read of rand draws its next double.
    */
   private Random rand = new Random();

   /**
    * The message is the exception name, matched exactly against the keys of a block's catches
    * table.
    */
   private class TryException extends Exception {
      public TryException(String err) {
         super(err);
      }
   }

   /**
    * Caught only around a catch handler's run; a retry met outside any handler unwinds like any
    * other exception named badretry.
    */
   private class RetryException extends TryException {
      public RetryException() {
         super("badretry");
      }
   }

   /**
    * Base for everything a block can hold; run reports any language-level failure by throwing.
    */
   private abstract class TryStatement {
      public abstract void run() throws TryException;
   }

   /**
    * Serves as the program root, try body, catch body and macro body; parent and isCatch are used
    * only by compile to step back out on catch and end lines.
    */
   private class TryBlock extends TryStatement {
      public Hashtable<String, TryBlock> catches = new Hashtable<String, TryBlock>();
      public Vector<TryStatement> statements = new Vector<TryStatement>();
      public TryBlock parent;
      public boolean isCatch;

      /**
       * Runs the statements in order; the first one that throws stops the body, and its name
       * selects a handler from catches, falling back to all.
       */
      public void run() throws TryException {
         boolean retry = true;
         while (retry) {
            retry = false;
            try {
               for (TryStatement s : statements) {
                  // Once stop is set, the remaining statements are skipped but the loop still
                  // walks past them.
                  if (!stop) {
                     s.run();
                  }
               }
            } catch (TryException e) {
               // Writes straight into the table, because setVariable on throw would raise the name
               // again instead of storing it.
               variables.put("throw", e.getMessage());
               TryBlock c = catches.get(e.getMessage());

               /* fall back to the catch-all handler, unless the thrown name is
                * itself "all" or "none" */
               if ((c == null)
                     && !e.getMessage().equals("all")
                     && !e.getMessage().equalsIgnoreCase("none"))
               {
                  c = catches.get("all");
               }

               // For example, "try / x 1 / 0 / catch divzero" raises divzero inside the body and
               // runs that handler; anything other than a retry thrown by the handler leaves this
               // block without trying sibling catches.
               if (c != null) {
                  try {
                     c.run();
                  } catch (RetryException re) {
                     // Restarts the whole body from its first statement, which is how a handler
                     // ending in retry loops until the body succeeds.
                     retry = true;
                  }
               } else {
                  // Unhandled here, so the enclosing block's catches get the next chance.
                  throw e;
               }
            }
         }
      }
   }

   /**
    * A block with named parameters; running marks an active call.
    */
   private class TryMacro extends TryBlock {
      public Vector<String> params = new Vector<String>();
      public boolean running;

      /**
       * Passes arguments by copy-in, copy-out through the shared variable table; for "macro inc n"
       * with body "n n + 1", "call inc x" where x is 2 sets n to 2, runs the body, then sets x to
       * 3.0. Parameters stay set in the global table after the call.
       */
      public void run(Vector<String> args) throws TryException {
         if (stop) {
            return;
         }

         // Any call of a macro that is already active, directly or through another macro, raises
         // recurse.
         if (running) {
            throw new TryException("recurse");
         }

         try {
            running = true;

            // Checked after running is set; the finally block still clears the flag, so the macro
            // can be called again.
            if (args.size() != params.size()) {
               throw new TryException("badcall");
            }

            for (int i = 0; i < args.size(); ++i) {
               // Goes through getVariable and setVariable, so special names keep their effects;
               // passing input as an argument calls input().
               setVariable(params.get(i), getVariable(args.get(i)));
            }

            run();

            // Reached only if the body finishes normally; if it throws, arguments keep their old
            // values.
            for (int i = 0; i < args.size(); ++i) {
               setVariable(args.get(i), getVariable(params.get(i)));
            }
         } finally {
            running = false;
         }
      }
   }

   /**
    * Resolves the macro by name at run time, after compile has filled the macros table, so a call
    * may appear before the macro's definition.
    */
   private class TryCall extends TryStatement {
      public String which;
      public Vector<String> argvars = new Vector<String>();

      public void run() throws TryException {
         TryMacro m = macros.get(which);
         if (m == null) {
            throw new TryException("nomacro");
         }
         m.run(argvars);
      }
   }

   /**
    * Raises the exception that a surrounding TryBlock turns into a rerun of its body.
    */
   private class Retry extends TryStatement {
      public void run() throws TryException {
         if (!stop) {
            throw new RetryException();
         }
      }
   }

   /**
    * Parses and evaluates expr by recursive descent each time it runs, with idx as the cursor
    * shared by nvp, md and as; as calls md, which calls nvp, so * and / bind tighter than +, - and
    * &, and all are left-associative. For example, "2 + 3 * 4" gives 14.0.
    */
   private class TryAssignment extends TryStatement {
      String var;
      String expr;
      int idx;

      /* get a not-very-primitive 'primary' unit */
      public Object nvp() throws TryException {
         // Only spaces are skipped; a tab in an expression raises badchar.
         while ((idx < expr.length()) && (expr.charAt(idx) == ' ')) {
            ++idx;
         }
         if (idx >= expr.length()) {
            throw new TryException("endofline");
         }
         if (expr.charAt(idx) == '(') {
            ++idx;
            // The inner as returns on reaching ')' since it is no operator, leaving the cursor on
            // it.
            Object nvpret = as();
            if (idx >= expr.length()) {
               throw new TryException("missingrparen");
            }
            if (expr.charAt(idx) != ')') {
               System.err.println(expr.charAt(idx));
               throw new TryException("missingrparen");
            }
            ++idx;
            return nvpret;
         } else if (expr.charAt(idx) == '"') {
            StringBuffer sb = new StringBuffer();
            ++idx;
            // A backslash takes the next character literally, except \n, which becomes a newline.
            // For example, "a\"b" yields a"b. A string left open at the end raises endofline.
            while ((idx < expr.length()) && (expr.charAt(idx) != '"')) {
               if ((expr.charAt(idx) == '\\') && (idx + 1 < expr.length())) {
                  ++idx;
                  if (expr.charAt(idx) == 'n') {
                     sb.append('\n');
                  } else {
                     sb.append(expr.charAt(idx));
                  }
               } else {
                  sb.append(expr.charAt(idx));
               }
               ++idx;
            }
            if (idx >= expr.length()) {
               throw new TryException("endofline");
            }
            ++idx;
            return sb.toString();
         } else if (expr.charAt(idx) == '-') {
            ++idx;
            Object nvpret = nvp();
            if (!(nvpret instanceof Number)) {
               throw new TryException("notanumber");
            }
            return -((Number)nvpret).doubleValue();
         } else if ((expr.charAt(idx) >= '0') && (expr.charAt(idx) <= '9')) {
            StringBuffer sb = new StringBuffer();
            // Every numeric literal becomes a Double, and "5." parses as 5.0.
            while ((idx < expr.length()) && ("0123456789.".indexOf(expr.charAt(idx)) >= 0)) {
               sb.append(expr.charAt(idx));
               ++idx;
            }
            try {
               return Double.parseDouble(sb.toString());
            } catch (NumberFormatException e) {
               // A literal with two dots, such as 1.2.3, raises badnumber.
               throw new TryException("badnumber");
            }
         } else if (Character.isJavaIdentifierStart(expr.charAt(idx))) {
            StringBuffer sb = new StringBuffer();
            while ((idx < expr.length()) && Character.isJavaIdentifierPart(expr.charAt(idx))) {
               sb.append(expr.charAt(idx));
               ++idx;
            }
            // The keyword is case-sensitive and applies to one primary, so "sqrt 16 + 1" gives
            // 5.0.
            if (sb.toString().equals("sqrt")) {
               Object nvpret = nvp();
               if (nvpret == null) {
                  throw new TryException("null");
               }
               if (!(nvpret instanceof Number)) {
                  throw new TryException("notanumber");
               }
               if (((Number)nvpret).doubleValue() < 0) {
                  throw new TryException("negsqrt");
               }
               return Math.sqrt(((Number)nvpret).doubleValue());
            } else {
               // An undefined name yields null, which raises null under an operator but, assigned
               // alone, removes the target variable.
               return getVariable(sb.toString());
            }
         } else {
            System.err.println(expr.charAt(idx));
            throw new TryException("badchar");
         }
      }

      /* get a multiplication or division */
      public Object md() throws TryException {
         // Holds the running product or quotient while each loop pass consumes one space or one
         // operator and operand.
         Object md = nvp();
         Object nvp = null;
         while (true) {
            if ((idx < expr.length()) && (expr.charAt(idx) == ' ')) {
               ++idx;
            } else {
               if (idx >= expr.length()) {
                  return md;
               } else if (expr.charAt(idx) == '*') {
                  ++idx;
                  nvp = nvp();
                  if ((md == null) || (nvp == null)) {
                     throw new TryException("null");
                  } else if ((md instanceof Number)
                        && (nvp instanceof Number))
                  {
                     md = ((Number)md).doubleValue() * ((Number)nvp).doubleValue();
                  } else {
                     throw new TryException("notanumber");
                  }
               } else if (expr.charAt(idx) == '/') {
                  ++idx;
                  nvp = nvp();
                  if ((md == null) || (nvp == null)) {
                     throw new TryException("null");
                  } else if ((md instanceof Number)
                        && (nvp instanceof Number))
                  {
                     // The divisor is compared as a double, so both 0 and -0.0 raise divzero.
                     if (((Number)nvp).doubleValue() == 0) {
                        throw new TryException("divzero");
                     }
                     md = ((Number)md).doubleValue() / ((Number)nvp).doubleValue();
                  } else {
                     throw new TryException("notanumber");
                  }
               } else {
                  // Any other character ends the term and is left for as or the ')' check in nvp.
                  return md;
               }
            }
         }
      }

      /* get an addition, subtraction or concatenation */
      public Object as() throws TryException {
         // Holds the running sum or concatenation, built the same way as in md.
         Object as = md();
         Object md = null;
         while (true) {
            if ((idx < expr.length()) && (expr.charAt(idx) == ' ')) {
               ++idx;
            } else {
               if (idx >= expr.length()) {
                  return as;
               } else if (expr.charAt(idx) == '+') {
                  ++idx;
                  md = md();
                  if ((as == null) || (md == null)) {
                     throw new TryException("null");
                  } else if ((as instanceof Number)
                        && (md instanceof Number))
                  {
                     as = ((Number)as).doubleValue() + ((Number)md).doubleValue();
                  } else {
                     throw new TryException("notanumber");
                  }
               } else if (expr.charAt(idx) == '-') {
                  ++idx;
                  md = md();
                  if ((as == null) || (md == null)) {
                     throw new TryException("null");
                  } else if ((as instanceof Number)
                        && (md instanceof Number))
                  {
                     as = ((Number)as).doubleValue() - ((Number)md).doubleValue();
                  } else {
                     throw new TryException("notanumber");
                  }
               } else if (expr.charAt(idx) == '&') {
                  ++idx;
                  // Concatenation uses toString on both sides, so "a" & 1 gives "a1.0" while an
                  // int variable holding 1 gives "a1".
                  md = md();
                  if ((as == null) || (md == null)) {
                     throw new TryException("null");
                  } else {
                     as = as.toString() + md.toString();
                  }
               } else {
                  return as;
               }
            }
         }
      }

      public void run() throws TryException {
         // Resetting the cursor lets the same statement run again under retry or repeated macro
         // calls.
         idx = 0;
         Object value = as();
         // Leftover text after a complete expression, such as an unmatched ')', raises badchar
         // before anything is stored.
         if (idx < expr.length()) {
            throw new TryException("badchar");
         }
         // Nothing is stored if evaluation throws, so the target keeps its old value.
         setVariable(var, value);
      }
   }

   /**
    * Special names are compared ignoring case and handled in order; except for throw, the value is
    * still stored under the name afterwards, after any conversion below.
    */
   public void setVariable(String name, Object value) throws TryException {
      if (name.equalsIgnoreCase("output")) {
         if (value == null) {
            throw new TryException("null");
         }
         // output shows its value through setOutput and also keeps it as a variable.
         setOutput(value.toString());
      }

      if (name.equalsIgnoreCase("rand")
            && (value != null)
            && (value instanceof Number))
      {
         rand = new Random(((Number)value).intValue());
      }

      // For example, number "2.5" stores 2.5, while "abc" raises badnumber; non-string values are
      // stored unchanged.
      if (name.equalsIgnoreCase("number")
            && (value != null)
            && (value instanceof String))
      {
         try {
            value = Double.parseDouble(value.toString());
         } catch (NumberFormatException e) {
            throw new TryException("badnumber");
         }
      }

      if (name.equalsIgnoreCase("int")
            && (value != null)
            && (value instanceof Number))
      {
         // intValue truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
         value = Integer.valueOf(((Number)value).intValue());
      }

      if (name.equalsIgnoreCase("arsize")) {
         if (value == null) {
            throw new TryException("null");
         } else if (!(value instanceof Number)) {
            throw new TryException("notanumber");
         }
         int sz = ((Number)value).intValue();
         if (sz < 0) {
            throw new TryException("negarray");
         }
         // Replaces any previous array with a new one whose slots are all null.
         setVariable("array", new Object[sz]);
      }

      if (name.equalsIgnoreCase("arvalue")) {
         Object index = getVariable("arindex");
         if (index == null) {
            throw new TryException("null");
         } else if (!(index instanceof Number)) {
            throw new TryException("notanumber");
         }
         // The index is truncated, so an arindex of 1.9 writes slot 1.
         int idx = ((Number)index).intValue();
         Object arrayo = getVariable("array");
         if (arrayo == null) {
            throw new TryException("null");
         } else if (!(arrayo instanceof Object[])) {
            throw new TryException("notanarray");
         }
         Object[] array = (Object[])arrayo;
         if ((idx < 0) || (idx >= array.length)) {
            throw new TryException("noelement");
         }
         array[idx] = value;
      }

      if (name.equalsIgnoreCase("throw")) {
         if (value == null) {
            throw new TryException("null");
         } else if (!(value instanceof String)) {
            throw new TryException("badthrow");
         }
         // Assigning a string to throw raises it as an exception, so throw "oops" is handled by
         // catch oops; the name is never stored.
         throw new TryException(value.toString());
      }

      if (value == null) {
         variables.remove(name);
      } else {
         variables.put(name, value);
      }
   }

   /**
    * rand is matched ignoring case but input only in lower case; reading input calls input() and
    * stores the result before the plain lookup returns it.
    */
   public Object getVariable(String name) throws TryException {
      if (name.equalsIgnoreCase("rand")) {
         return rand.nextDouble();
      } else if (name.equals("input")) {
         setVariable("input", input());
      }

      if (name.equalsIgnoreCase("arsize")) {
         Object arrayo = getVariable("array");
         if (arrayo == null) {
            throw new TryException("null");
         } else if (!(arrayo instanceof Object[])) {
            throw new TryException("notanarray");
         }
         // Returns the length as an Integer, not the stored arsize value.
         return ((Object[])arrayo).length;
      }
      else if (name.equalsIgnoreCase("arvalue")) {
         Object index = getVariable("arindex");
         if (index == null) {
            throw new TryException("null");
         } else if (!(index instanceof Number)) {
            throw new TryException("notanumber");
         }
         int idx = ((Number)index).intValue();
         Object arrayo = getVariable("array");
         if (arrayo == null) {
            throw new TryException("null");
         } else if (!(arrayo instanceof Object[])) {
            throw new TryException("notanarray");
         }
         Object[] array = (Object[])arrayo;
         if ((idx < 0) || (idx >= array.length)) {
            throw new TryException("noelement");
         }
         return array[idx];
      }

      // A plain, case-sensitive lookup; a missing name gives null.
      return variables.get(name);
   }

   /**
    * Works in one pass over the characters, adding each line's statement to current; keywords are
    * matched ignoring case. Any other leading identifier names an assignment whose expression is
    * the rest of the line, so "x 1 + 2" stores 3.0 in x, while "x = 1" raises badchar at run time.
    */
   public TryBlock compile(String code) throws TryException {
      /* later in the loop we may look at code.charAt(i) and i may equal the
       * length of the string; we treat this case as the equivalent of there
       * being an extra newline at the end */
      code += "\n";
   
      /* each compilation defines its own macros, so we clear the list */
      macros = new Hashtable<String, TryMacro>();
   
      /* This is the location of the compilation, and the block we are currently
       * a direct child of */
      int i = 0;
      // The root has no parent, so an end reaching it raises unopenedtry.
      TryBlock current = new TryBlock();
   
      while (i < code.length()) {
         /* skip leading whitespace */
         while ((i < code.length()) && ((code.charAt(i) == ' ')
                     || (code.charAt(i) == '\t')))
         {
            ++i;
         }
   
         // The appended newline guarantees the whitespace skip stops inside the string, so charAt
         // here cannot go out of bounds.
         if ((code.charAt(i) == '\n') || (code.charAt(i) == '\r')) {
            /* it's actually a blank line, so skip it */
            ++i;
            continue;
         } else {
            /* it's an identifier, so get the statement name as a string */
            StringBuffer statement = new StringBuffer();
            if (Character.isJavaIdentifierStart(code.charAt(i))) {
               // Needs no bounds check because the final newline is never an identifier character.
               while (Character.isJavaIdentifierPart(code.charAt(i))) {
                  statement.append(code.charAt(i));
                  ++i;
               }
            } else {
               throw new TryException("badchar");
            }
   
            if (statement.toString().equalsIgnoreCase("try")) {
               // try must stand alone on its line; even a trailing space raises middleofline.
               if ((code.charAt(i) != '\r') && (code.charAt(i) != '\n')) {
                  throw new TryException("middleofline");
               }
               TryBlock t = new TryBlock();
               t.parent = current;
               current.statements.add(t);
               current = t;
            } else if (statement.toString().equalsIgnoreCase("catch")) {
               while ((i < code.length()) && (code.charAt(i) == ' ')) {
                  ++i;
               }
               StringBuffer name = new StringBuffer();
               if (Character.isJavaIdentifierStart(code.charAt(i))) {
                  while (Character.isJavaIdentifierPart(code.charAt(i))) {
                     name.append(code.charAt(i));
                     ++i;
                  }
               } else {
                  throw new TryException("badchar");
               }
   
               if ((code.charAt(i) != '\r') && (code.charAt(i) != '\n')) {
                  throw new TryException("middleofline");
               }
   
               /* move back out to the parent of try and catch that might
                * already exist */
               if (current.isCatch) {
                  // Steps out of a previous handler so consecutive catch lines attach to the same
                  // try; a catch with no open try attaches to the current block, such as the root.
                  current = current.parent;
               }
   
               TryBlock c = new TryBlock();
               c.parent = current;
               c.isCatch = true;
               // A repeated catch name replaces the earlier handler.
               current.catches.put(name.toString(), c);
               current = c;
            } else if (statement.toString().equalsIgnoreCase("macro")) {
               TryMacro m = new TryMacro();
               while ((i < code.length()) && (code.charAt(i) == ' ')) {
                  ++i;
               }
               StringBuffer name = new StringBuffer();
               if (Character.isJavaIdentifierStart(code.charAt(i))) {
                  while (Character.isJavaIdentifierPart(code.charAt(i))) {
                     name.append(code.charAt(i));
                     ++i;
                  }
               } else {
                  throw new TryException("badchar");
               }
               // A repeated macro name replaces the earlier definition.
               macros.put(name.toString(), m);
   
               // Reads space-separated parameter names up to the end of the line; a trailing space
               // after the last name raises badchar.
               while ((code.charAt(i) != '\n') && (code.charAt(i) != '\r')) {
                  while ((i < code.length()) && (code.charAt(i) == ' ')) {
                     ++i;
                  }
                  StringBuffer p = new StringBuffer();
                  if (Character.isJavaIdentifierStart(code.charAt(i))) {
                     while (Character.isJavaIdentifierPart(code.charAt(i))) {
                        p.append(code.charAt(i));
                        ++i;
                     }
                  } else {
                     throw new TryException("badchar");
                  }
                  m.params.add(p.toString());
               }
   
               // The macro is not added to current's statements, so its body runs only through
               // call; its end line returns to current.
               m.parent = current;
               current = m;
            } else if (statement.toString().equalsIgnoreCase("call")) {
               TryCall call = new TryCall();
               while ((i < code.length()) && (code.charAt(i) == ' ')) {
                  ++i;
               }
               StringBuffer which = new StringBuffer();
               if (Character.isJavaIdentifierStart(code.charAt(i))) {
                  while (Character.isJavaIdentifierPart(code.charAt(i))) {
                     which.append(code.charAt(i));
                     ++i;
                  }
               } else {
                  throw new TryException("badchar");
               }
               call.which = which.toString();
   
               // Arguments are variable names rather than expressions, parsed the same way as
               // macro parameters.
               while ((code.charAt(i) != '\n') && (code.charAt(i) != '\r')) {
                  while ((i < code.length()) && (code.charAt(i) == ' ')) {
                     ++i;
                  }
                  StringBuffer p = new StringBuffer();
                  if (Character.isJavaIdentifierStart(code.charAt(i))) {
                     while (Character.isJavaIdentifierPart(code.charAt(i))) {
                        p.append(code.charAt(i));
                        ++i;
                     }
                  } else {
                     throw new TryException("badchar");
                  }
                  call.argvars.add(p.toString());
               }
   
               current.statements.add(call);
            } else if (statement.toString().equalsIgnoreCase("end")) {
               // The length check always passes, since the appended newline keeps i inside the
               // string.
               if ((i < code.length())
                     && (code.charAt(i) != '\r')
                     && (code.charAt(i) != '\n'))
               {
                  throw new TryException("middleofline");
               }
   
               /* move back out to the parent of try and catch that might
                * already exist */
               if (current.isCatch) {
                  // An end inside a handler first leaves the handler, then the try that owns it.
                  current = current.parent;
               }
   
               // An end whose block is the root, such as one closing a catch attached to the root,
               // raises unopenedtry.
               if (current.parent == null) {
                  throw new TryException("unopenedtry");
               }
               current = current.parent;
            } else if (statement.toString().equalsIgnoreCase("retry")) {
               if ((i < code.length())
                     && (code.charAt(i) != '\r')
                     && (code.charAt(i) != '\n'))
               {
                  throw new TryException("middleofline");
               }
               // Stored as a statement, so it takes effect only when reached at run time.
               current.statements.add(new Retry());
            } else {
               StringBuffer assign = new StringBuffer();
               while ((i < code.length())
                     && (code.charAt(i) != '\n')
                     && (code.charAt(i) != '\r'))
               {
                  assign.append(code.charAt(i));
                  ++i;
               }
               TryAssignment a = new TryAssignment();
               a.var = statement.toString();
               a.expr = assign.toString();
               current.statements.add(a);
            }
         }
      }
   
      // If the text ends while a try, catch or macro is still open, current is not the root.
      if (current.parent != null) {
         throw new TryException("unclosedtry");
      }
   
      return current;
   }

   @Override
   public void run(String program) {
      // Resets the constants on each run; other variables left by an earlier run on this instance
      // remain.
      variables.put("pi", Math.PI);
      variables.put("e", Math.E);
      variables.put("inf", Double.POSITIVE_INFINITY);
      // Ensures the identifier null reads as Java null even if an earlier run stored a value under
      // it.
      variables.remove("null"); /* null is actually nothing */

      try {
         // Two fixed phrases, compared ignoring case, produce fixed output without compiling.
         if (program.equalsIgnoreCase("your program here")) {
            setOutput("I lose.");
         } else if (program.equalsIgnoreCase("your program here.")) {
            setOutput("Wow!! It actually works!!");
         } else {
            // Compile errors and run-time errors both reach the single handler below.
            compile(program).run();
         }
      } catch (TryException e) {
         // Reports the exception name as output; the stack trace goes to standard error.
         setOutput("Uncaught: " + e.getMessage());
         e.printStackTrace();
      }
   }
}
