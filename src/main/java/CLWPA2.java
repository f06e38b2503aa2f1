/*
 * Interprets a small, mostly random expression language. run resets the shared state, compile
 * turns the source into a tree of Item nodes using ExpressionReader's precedence-driven stack, and
 * the tree becomes the body of the "main" Superroutine, which is then called. Each Item evaluates
 * itself against state held in this object: the variables table, the somethings pool, the
 * procrastinated queue, the always and sometime lists and the nevers set. A shared Random drives
 * the choices, and weight() tells separators, sequences, loops and superroutine calls how often or
 * how likely a child is chosen. imagine copies all of that state and restores it so an evaluation
 * leaves no trace.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

public class CLWPA2 extends ProgLang
{
    private boolean inputting;
    
    /**
     * Smaller numbers bind tighter: HIGHEST 0, FUNCTION 1, UNARY 2, EXPONENT 3, MULTIPLICATION 4,
     * ADDITION 5, COMPARE 6, LOGIC 7, ASSIGN 8, STATEMENT 9, separator 10, LOWEST 11. The parser
     * pops stack items whose number is at most the incoming operator's number.
     */
    public static final int HIGHEST_PRECEDENCE = 0;
    public static final int FUNCTION_PRECEDENCE = HIGHEST_PRECEDENCE + 1;
    public static final int UNARY_PRECEDENCE = FUNCTION_PRECEDENCE + 1;
    public static final int EXPONENT_PRECEDENCE = UNARY_PRECEDENCE + 1;
    public static final int MULTIPLICATION_PRECEDENCE = EXPONENT_PRECEDENCE + 1;
    public static final int ADDITION_PRECEDENCE = MULTIPLICATION_PRECEDENCE + 1;
    public static final int COMPARE_PRECEDENCE = ADDITION_PRECEDENCE + 1;
    public static final int LOGIC_PRECEDENCE = COMPARE_PRECEDENCE + 1;
    public static final int ASSIGN_PRECEDENCE = LOGIC_PRECEDENCE + 1;
    public static final int STATEMENT_PRECEDENCE = ASSIGN_PRECEDENCE + 1;
    public static final int STATEMENT_SEPERATOR_PRECEDENCE = STATEMENT_PRECEDENCE + 1;
    public static final int LOWEST_PRECEDENCE = STATEMENT_SEPERATOR_PRECEDENCE + 1;
    
    /**
     * Single global scope shared by every Item. Built-in functions live here as ordinary values,
     * so a call looks its callee up by name exactly like any other variable read.
     */
    private Hashtable<String,Object> variables;
    /**
     * Pool filled by the something function and emptied by nothing; duplicates are kept.
     */
    private List<Object> somethings;
    /**
     * Superroutine whose body is running; Superroutine.call compares Return names against its
     * name.
     */
    private Superroutine currentSuperroutine;
    /**
     * Name of the superroutine that made the latest call; Return.weight gives weight 1 only to
     * returns naming it.
     */
    private String caller;
    /**
     * Pending deferred items in creation order; deadline() with no arguments resolves the oldest
     * one.
     */
    private Queue<Procrastinated> procrastinated;
    /**
     * Items run before every sequence step and loop iteration, each time doAlways is reached.
     */
    private List<Item> alwayses;
    /**
     * Items each run at most once at a random later doAlways and are then dropped.
     */
    private List<Item> sometimes;
    /**
     * Keys of assignments and calls that must be skipped, matched by value equality.
     */
    private Set<NeverItem> nevers;
    private Random rand = new Random();
    /**
     * While true, the ask function returns a random number instead of reading input.
     */
    private boolean imagining = false;
    
    /**
     * Evaluates item with every side effect undone: it copies variables, the pools, queues, lists,
     * output and the imagining flag, evaluates, then puts the copies back. A Return inside becomes
     * the result instead of leaving the imagining. The copies are shallow, so a Procrastinated
     * resolved inside stays resolved afterwards. currentSuperroutine and caller are not part of
     * the copy.
     */
    private Object imagine(final Item item)
    {
        Hashtable<String,Object> oldvars = new Hashtable<String,Object>(variables);
        List<Object> oldsomethings = new ArrayList<Object>(somethings);
        Queue<Procrastinated> oldprocrastinated = new LinkedList<Procrastinated>(procrastinated);
        boolean oldimagining = imagining;
        String oldoutput = getOutput();
        List<Item> oldalways = new ArrayList<Item>(alwayses);
        List<Item> oldsometimes = new ArrayList<Item>(sometimes);
        Set<NeverItem> oldnevers = new HashSet<NeverItem>(nevers);
        
        Object ret;
        
        try
        {
            // Restoring the saved flag later, not false, keeps an outer imagining active when
            // imaginings nest.
            imagining = true;
            ret = item.eval();
        }
        catch(ReturnException e)
        {
            ret = e.value;
        }
        catch(StopException ex)
        {
            // A stop requested through the inherited stop flag must still end the whole run.
            // Otherwise the StopException came from goAway inside the imagining, which only ends
            // this imagining, with the result "goAway".
            if(stop)
            {
                throw ex;
            }
            else
            {
                ret = "goAway";
            }
        }
        
        // The restore runs only after normal completion or the two caught exceptions; any other
        // exception passes through with the imagined state still in place.
        imagining = oldimagining;
        variables = oldvars;
        somethings = oldsomethings;
        procrastinated = oldprocrastinated;
        alwayses = oldalways;
        sometimes = oldsometimes;
        nevers = oldnevers;
        setOutput(oldoutput);
        return ret;
    }
    
    /**
     * Called at the start of every run. It reinstalls constants and built-in functions over any
     * same-named values, but variables itself is not replaced, so other variables, including the
     * constructor presets and values assigned by earlier runs, carry over into the next run.
     */
    private void resetState()
    {
        setOutput("");
        variables.put("pi", Math.PI);
        variables.put("e", Math.E);
        variables.put("inf", Double.POSITIVE_INFINITY);
        // Drops any variable a previous run named null, so reading null yields a fresh random
        // number through VariableItem.
        variables.remove("null");
        
        // The "nothing" preset from the constructor is replaced here by the function, so programs
        // never see that preset.
        variables.put("answer", new PrintFunction());
        variables.put("ask", new InputFunction());
        variables.put("makeLessStringy", new ParseFunction());
        variables.put("makeMoreStringy", new ToStringFunction());
        variables.put("int", new IntFunction());
        variables.put("asky", new Asky());
        variables.put("truck", new Truck());
        variables.put("call", new Call());
        variables.put("something", new SomethingFunction());
        variables.put("nothing", new NothingFunction());
        variables.put("deadline", new Deadline());
        variables.put("goAway", new GoAway());
        
        
        
        somethings = new ArrayList<Object>();
        // Fresh root superroutine with no parent; run gives it the compiled program as its body.
        currentSuperroutine = new Superroutine("main");
        caller = "main";
        procrastinated = new LinkedList<Procrastinated>();
        imagining = false;
        alwayses = new ArrayList<Item>();
        sometimes = new ArrayList<Item>();
        doingAlways = false;
        nevers = new HashSet<NeverItem>();
    }
    
    private boolean doingAlways = false;
    /**
     * Runs before each Sequence step, WildLoop iteration and TooLoop iteration, so it is also the
     * point where a running loop notices the inherited stop flag. The doingAlways guard makes
     * nested calls return at once, so an always item that itself contains a sequence or loop does
     * not start the always list again from inside.
     */
    private void doAlways()
    {
        if(stop)
        {
            throw new StopException();
        }
        
        if(doingAlways)
        {
            return;
        }
        
        doingAlways = true;
        try
        {
            for(Item item : alwayses)
            {
                item.eval();
            }
            
            Iterator<Item> iter = sometimes.iterator();
            while(iter.hasNext())
            {
                Item item = iter.next();
                // Fires with probability weight/16 on each pass. Weight 2 gives nextInt(16) < 2,
                // which is 2 chances in 16; weight 16 or more always fires, and weight 0 never
                // does.
                if(rand.nextInt(16) < item.weight())
                {
                    item.eval();
                    // Removal goes through the iterator so the loop can keep going; a fired item
                    // is gone for good.
                    iter.remove();
                }
            }
        }
        finally
        {
            // Clears the guard even when an item throws, so later sequences still run the always
            // items.
            doingAlways = false;
        }
    }
    
    /**
     * Uniform random element; an empty list throws, so every caller checks for emptiness first.
     */
    private <T> T pick(List<T> options)
    {
        return options.get(rand.nextInt(options.size()));
    }
    
    /**
     * Presets made once per interpreter. run never clears them, so programs can read or overwrite
     * them and changes persist into later runs.
     */
    public CLWPA2()
    {
        variables = new Hashtable<String,Object>();
        variables.put("life", 5.);
        variables.put("universe", 28.);
        variables.put("everything", 9.);
        variables.put("lifeCount", 9.);
        variables.put("score", Double.MAX_VALUE);
        variables.put("oop", "Good");
        variables.put("C", "Bad");
        variables.put("chocolate", "Good for you!");
        variables.put("baseOwner", "us");
        variables.put("nothing", 0);
        variables.put("comment", "You're actually reading this variable?!");
        variables.put("discard", "Trash can is empty");
        variables.put("empty", "");
        variables.put("energy", "mass times the speed of light squared"); //Einstein :p
        variables.put("csquared", "asquared plus bsquared"); //Pythagoras
        variables.put("why", "because");
    }
    
    /**
     * Key type for the nevers set. Subclasses must define value equality so that a key rebuilt
     * during evaluation matches the one neverEver registered.
     */
    public abstract class NeverItem
    {
        @Override
        public abstract int hashCode();
        
        @Override
        public abstract boolean equals(Object obj);
    }
    
    public class NeverAssign extends NeverItem
    {
        private Object lValue;
        private Object value;
        
        public NeverAssign(final Object lValue, final Object value)
        {
            this.lValue = lValue;
            this.value = value;
        }
        
        /**
         * The sum of both hashes keeps equal pairs in the same bucket. For example, neverEver x =
         * 3 stores ("x", 3.0), and a later x = 3 builds an equal key and is skipped.
         */
        @Override
        public int hashCode()
        {
            return lValue.hashCode() + value.hashCode();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof NeverAssign && ((NeverAssign)obj).lValue.equals(this.lValue) && ((NeverAssign)obj).value.equals(this.value);
        }
    }
    
    /**
     * Function equality is the inherited identity check, so only calls through the same function
     * instance match, such as the one resetState put under a name.
     */
    public class NeverCall extends NeverItem
    {
        private Object function;
        private Object[] args;
        
        public NeverCall(final Object function, final Object[] args)
        {
            this.function = function;
            this.args = args;
        }
        
        /**
         * Arrays.hashCode and Arrays.equals compare the evaluated arguments element by element, so
         * answer(1) and answer(1.0) match because both literals parse to the same double.
         */
        @Override
        public int hashCode()
        {
            return function.hashCode() + Arrays.hashCode(args);
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof NeverCall && ((NeverCall)obj).function.equals(this.function) && Arrays.equals(((NeverCall)obj).args, this.args);
        }
    }
    
    /**
     * Operator-stack parser. It alternates between reading an operand and reading an operator;
     * each operator pops the already parsed items that bind at least as tightly and folds them
     * into its left operand. Tracing 1+2*3: '+' takes 1; then '*' (4) pops 2 but stops at '+' (5);
     * at the end close gives Multiply the 3 and Add the Multiply, so the result is Add(1,
     * Mul(2,3)).
     */
    public class ExpressionReader
    {
        private Tokenizer tok;
        /**
         * Partial items, innermost on top; anything on it that implements TakesMore still waits
         * for a right operand.
         */
        private Stack<Item> stack;
        
        public ExpressionReader(Tokenizer tok)
        {
            this.tok = tok;
            stack = new Stack<Item>();
        }
        
        /**
         * Reads an operand, or a prefix keyword that then waits for its own operand. It returns
         * false to end the current expression, either at the end of the tokens or at a comma.
         */
        private boolean readFirst()
        {
            Tokenizer.Token token = tok.next();
            
            if(token == null)
            {
                // readFirst only runs on an empty stack or under a waiting operator, so a
                // non-empty stack here means a dangling operator; a random number fills its
                // missing operand.
                if(!stack.isEmpty())
                {
                    System.err.println("Missing expression in " + tok);
                    stack.push(new NumberItem(rand.nextDouble()));
                }
                return false;
            }
            else if(token.getType() == Tokenizer.TokenType.NUMBER)
            {
                stack.push(new NumberItem(token.toString()));
            }
            else if(token.getType() == Tokenizer.TokenType.STRING)
            {
                stack.push(new StringItem(token.toString()));
            }
            else if(token.toString().equals("please"))
            {
                // Keywords are matched before the generic WORD case, so they can never be used as
                // variable names.
                stack.push(new Please());
            }
            else if(token.toString().equals("never"))
            {
                stack.push(new Never());
            }
            else if(token.toString().equals("wild"))
            {
                stack.push(new WildLoop());
            }
            else if(token.toString().equals("because"))
            {
                // because, too and procrastinate consume the following token as a parenthesised,
                // comma-separated argument list.
                stack.push(new BecauseStatement(tok.next().toTokenizer()));
            }
            else if(token.toString().equals("too"))
            {
                stack.push(new TooLoop(tok.next().toTokenizer()));
            }
            else if(token.toString().equals("super"))
            {
                // super consumes the next token as the superroutine's name; the body is read as
                // its operand.
                stack.push(new Superroutine(tok.next().toString()));
            }
            else if(token.toString().equals("procrastinate"))
            {
                stack.push(new Procrastinate(tok.next().toTokenizer()));
            }
            else if(token.toString().equals("imagine"))
            {
                stack.push(new Imagine());
            }
            else if(token.toString().equals("always"))
            {
                stack.push(new Always());
            }
            else if(token.toString().equals("sometimes"))
            {
                stack.push(new Sometimes());
            }
            else if(token.toString().equals("sometime"))
            {
                stack.push(new Sometime());
            }
            else if(token.toString().equals("neverEver"))
            {
                stack.push(new NeverEver());
            }
            else if(token.getType() == Tokenizer.TokenType.WORD)
            {
                stack.push(new VariableItem(token.toString()));
            }
            else if(token.getType() == Tokenizer.TokenType.PAREN)
            {
                stack.push(new ParenExpression(token.toTokenizer()));
            }
            else if(token.toString().equals("-"))
            {
                Subtract sub = new Subtract();
                sub.takeFirst(new NumberItem(0));
                stack.push(sub);
            }
            else if(token.toString().equals(","))
            {
                // A comma where an operand belongs still yields one expression, a random number,
                // and the comma is consumed so the next call continues after it.
                System.err.println("Missing expression before , in " + tok);
                stack.push(new NumberItem(rand.nextDouble()));
                return false;
            }
            else
            {
                // The token is reported and skipped, and reading goes on with the same waiting
                // operator.
                System.err.println("Unrecognized first token " + token.toString() + " in " + tok);
            }
            
            return true;
        }
        
        /**
         * Reads what follows a complete operand: an operator, a call, or a return marker. A comma
         * or the end of the tokens ends the expression.
         */
        private boolean readSecond()
        {
            final Tokenizer.Token token = tok.next();

            if(token == null)
            {
                return false;
            }
            else if(token.getType() == Tokenizer.TokenType.PAREN)
            {
                // Parentheses after an operand form a call whose callee is the fold of items at
                // FUNCTION precedence or tighter. Chained calls like f(1)(2) therefore nest, the
                // first call becoming the second one's callee.
                stack.push(takeFirst(new FunctionCall(token.toTokenizer())));
            }
            else if(token.toString().equals("+"))
            {
                stack.push(takeFirst(new Add()));
            }
            else if(token.toString().equals("-"))
            {
                stack.push(takeFirst(new Subtract()));
            }
            else if(token.toString().equals("*"))
            {
                stack.push(takeFirst(new Multiply()));
            }
            else if(token.toString().equals("/"))
            {
                stack.push(takeFirst(new Divide()));
            }
            else if(token.toString().equals("%"))
            {
                stack.push(takeFirst(new Mod()));
            }
            else if(token.toString().equals("^"))
            {
                stack.push(takeFirst(new Pow()));
            }
            else if(token.toString().equals("="))
            {
                // Assign uses the strict comparison in itemsToPrecedence, so a = b = 3 groups as a
                // = (b = 3).
                stack.push(takeFirst(new Assign()));
            }
            else if(token.toString().equals("?"))
            {
                stack.push(takeFirst(new Equal()));
            }
            else if(token.toString().equals("!=") || token.toString().equals("\u2260"))
            {
                stack.push(takeFirst(new NotEqual()));
            }
            else if(token.toString().equals("<"))
            {
                stack.push(takeFirst(new Less()));
            }
            else if(token.toString().equals(">"))
            {
                stack.push(takeFirst(new Greater()));
            }
            else if(token.toString().equals("<=") || token.toString().equals("\u2264")) //Thanks Unicode!
            {
                stack.push(takeFirst(new LessEq()));
            }
            else if(token.toString().equals(">=") || token.toString().equals("\u2265")) //Thanks Unicode!
            {
                stack.push(takeFirst(new GreaterEq()));
            }
            else if(token.toString().equals("++") || token.toString().equals("\u00b1")) //Thanks Unicode!
            {
                stack.push(takeFirst(new RandOp()));
            }
            else if(token.toString().equals(";"))
            {
                stack.push(takeFirst(new TwoStatements()));
            }
            else if(token.toString().equals("then"))
            {
                stack.push(takeFirst(new Sequence()));
            }
            else if(token.getType() == Tokenizer.TokenType.WORD && stack.peek() instanceof ParenExpression)
            {
                stack.push(takeFirst(new Return(token.toString())));
            }
            else if(token.toString().equals(","))
            {
                return false;
            }
            else
            {
                // The token is reported and ignored; the stack is unchanged, so the next token is
                // read as an operator too.
                System.err.println("Unrecognized second token " + token.toString());
            }

            return true;
        }
        
        /**
         * The top of the stack decides what is expected next: nothing yet, or an operator waiting
         * for an operand, needs an operand; otherwise an operator.
         */
        private boolean readNext()
        {
            if(stack.isEmpty() || stack.peek() instanceof TakesMore)
            {
                return readFirst();
            }
            else
            {
                return readSecond();
            }
        }
        
        /**
         * Folds the whole stack from the top down. Each popped TakesMore receives the fold of
         * everything above it as its right operand, and the bottom item is returned as the root.
         */
        private Item close()
        {
            Item top = null;
            
            while(!stack.isEmpty())
            {
                Item popped = stack.pop();
                if(popped instanceof TakesMore && top != null)
                {
                    ((TakesMore)popped).take(top);
                }
                top = popped;
            }
            return top;
        }
        
        private Item itemsToPrecedence(final int precedence)
        {
            Item top = null;

            // Equal precedence also pops, which makes operators left associative: 1-2-3 becomes
            // (1-2)-3. Assignment stops at equal precedence, which makes it right associative.
            while (!stack.isEmpty() && (precedence == ASSIGN_PRECEDENCE ? stack.peek().getPrecedence() < precedence : stack.peek().getPrecedence() <= precedence))
            {
                Item popped = stack.pop();
                if(popped instanceof TakesMore && top != null)
                {
                    ((TakesMore)popped).take(top);
                }
                top = popped;
            }
            return top;
        }
        
        /**
         * The popped fold becomes the operator's left operand before the operator itself goes on
         * the stack.
         */
        private Item takeFirst(Item item)
        {
            item.takeFirst(itemsToPrecedence(item.getPrecedence()));
            return item;
        }
        
        /**
         * Returns one expression per comma-separated segment and null once nothing is left to
         * read. Callers loop until null to collect arguments, so empty parentheses give no
         * arguments at all.
         */
        public Item next()
        {
            while(readNext()) {}
            if(stack.isEmpty())
            {
                return null;
            }
            else
            {
                return close();
            }
        }
        
        
    }
    
    /**
     * Marks items still waiting for a right operand: readNext reads an operand after them, and
     * close or itemsToPrecedence hand them the folded right side through take.
     */
    public interface TakesMore
    {
        public void take(final Item item);
        
        public int getPrecedence();
    }
    
    /**
     * Node of the program tree. It both evaluates itself and reports to the parser and to the
     * selection logic how tightly it binds and how heavily it counts.
     */
    public abstract class Item
    {
        public abstract Object eval();
        public abstract int getPrecedence();
        
        /**
         * Number of entries or chances the node gets when a ';', 'then', loop or superroutine call
         * chooses among children; 0 means never chosen.
         */
        public int weight()
        {
            return 1;
        }
                
        public Object call(Object[] args)
        {
            return eval();
        }
        
        public void takeFirst(Item item) {}
        
        /**
         * Name used when this node is an assignment target. By default it is the evaluated value
         * as text, so 3 = 5 stores 5 under the name "3.0".
         */
        public String getLValue()
        {
            return eval().toString();
        }
        
        public Collection<Item> getSubitems()
        {
            return new ArrayList<Item>();
        }
        
        /**
         * Gathers the superroutines reachable through subitems. Superroutine overrides this to
         * return only itself, so its body is not searched and only directly nested ones are found.
         */
        public Collection<Superroutine> getSuperroutines()
        {
            List<Superroutine> sups = new ArrayList<Superroutine>();
            for(Item item : getSubitems())
            {
                sups.addAll(item.getSuperroutines());
            }
            return sups;
        }
        
        /**
         * True when any Return anywhere below names sup; Superroutine.call uses this to find where
         * a return is aimed.
         */
        public boolean returnsTo(String sup)
        {
            for(Item item : getSubitems())
            {
                if(item.returnsTo(sup))
                {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Only function calls and assignments produce a key; neverEver on anything else stores
         * null.
         */
        public NeverItem getNever()
        {
            return null;
        }
    }
    
    public class StringItem extends Item
    {
        private String str;
        
        public StringItem(final String str)
        {
            this.str = str;
        }
        
        @Override
        public Object eval()
        {
            return str;
        }
        
        @Override
        public int getPrecedence()
        {
            return HIGHEST_PRECEDENCE;
        }
    }
    
    public class NumberItem extends Item
    {
        private double d;
        
        public NumberItem(final String str)
        {
            try
            {
                this.d = Double.parseDouble(str);
            }
            catch(NumberFormatException ex)
            {
                // Text that does not parse as a double becomes its String hash code as the number.
                this.d = str.hashCode();
            }
        }
        
        public NumberItem(final double d)
        {
            this.d = d;
        }
        
        @Override
        public Object eval()
        {
            return d;
        }
        
        @Override
        public int getPrecedence()
        {
            return HIGHEST_PRECEDENCE;
        }
    }
    
    public class VariableItem extends Item
    {
        private String str;
        
        public VariableItem(final String str)
        {
            this.str = str;
        }
        
        @Override
        public Object eval()
        {
            // Values are read live at each evaluation, so later assignments are seen.
            if(variables.containsKey(str))
            {
                Object obj = variables.get(str);
                // A deferred value appears as its result once deadline has resolved it, and as the
                // Procrastinated object until then.
                if(obj instanceof Procrastinated)
                {
                    return ((Procrastinated)obj).decay();
                }
                else
                {
                    return obj;
                }
            }
            else
            {
                // An unknown name yields a fresh random number in [0,1) on every read and does not
                // create the variable.
                return new Double(rand.nextDouble());
            }
        }
        
        @Override
        public int getPrecedence()
        {
            return HIGHEST_PRECEDENCE;
        }
        
        /**
         * The target is the name itself, not its value, so x = 1 assigns to x.
         */
        @Override
        public String getLValue()
        {
            return str;
        }
    }
    
    public abstract class Function extends Item
    {
        @Override
        public abstract Object call(Object[] args);
        
        /**
         * Evaluates to itself so a function can be passed around as a value; FunctionCall then
         * calls it.
         */
        @Override
        public Object eval()
        {
            return this;
        }
        
        @Override
        public int getPrecedence()
        {
            return HIGHEST_PRECEDENCE;
        }
    }
    
    public class PrintFunction extends Function
    {
        /**
         * Appends each non-null argument's text to the output and returns the whole output so far.
         * Calling it with no arguments clears the output instead; for example answer(1) appends
         * "1.0", because number literals are doubles.
         */
        @Override
        public Object call(Object[] args)
        {
            if(args.length == 0)
            {
                setOutput("");
            }
            
            for(int i = 0; i < args.length; ++i)
            {
                if(args[i] != null)
                {
                    appendOutput(args[i].toString());
                }
            }
            
            return getOutput();
        }
    }
    
    public class InputFunction extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            // Imagined code must not use up real input, so it gets a random number instead.
            if(imagining)
            {
                return rand.nextDouble();
            }
            else
            {
                return input();
            }
        }
    }
    
    public class ParseFunction extends Function
    {
        /**
         * No arguments gives the Integer 0 and several arguments give their count. A single
         * argument is parsed as a double, for example "2.5" becomes 2.5, and text that does not
         * parse gives its hash code.
         */
        @Override
        public Object call(Object[] args)
        {
            if(args.length == 0)
            {
                return 0;
            }
            if(args.length > 1)
            {
                return args.length;
            }
            try
            {
                return new Double(args[0].toString());
            }
            catch(NumberFormatException ex)
            {
                return args[0].hashCode();
            }
        }
    }
    
    public class ToStringFunction extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            if(args.length == 0)
            {
                return 0;
            }
            if(args.length == 1)
            {
                return args[0].toString();
            }
            
            StringBuffer str = new StringBuffer();
            for(int i = 0; i < args.length; ++i)
            {
                str.append(i);
            }
            return str.toString();
        }
    }
    
    public class IntFunction extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2. A missing or non-numeric
            // argument throws, and run reports it as uncaught.
            return ((Number)args[0]).intValue();
        }
    }
    
    public class SomethingFunction extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            // Arguments join the pool before the pick, so repeated values raise their odds; the
            // result can be any pool member, not only a new one.
            Collections.addAll(somethings, args);
            if(somethings.isEmpty())
            {
                return "Nothing";
            }
            else
            {
                return pick(somethings);
            }
        }
    }
    public class NothingFunction extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            // removeAll drops every occurrence of each argument, and no arguments clears the pool;
            // the result is how many items remain.
            somethings.removeAll(Arrays.asList(args));
            if(args.length == 0)
            {
                somethings.clear();
            }
            return somethings.size();
        }
    }
    
    /**
     * Holds one operand. takeFirst and take both set it: postfix items such as calls get it from
     * takeFirst, prefix keywords from take.
     */
    public abstract class UnaryOperator extends Item
    {
        private Item x;
        
        public Object evalFirst()
        {
            return x.eval();
        }
        
        public Item first()
        {
            return x;
        }
        
        @Override
        public void takeFirst(Item item)
        {
            x = item;
        }
        
        public void take(Item item)
        {
            x = item;
        }
        
        @Override
        public Collection<Item> getSubitems()
        {
            List<Item> list = new ArrayList<Item>();
            list.add(x);
            return list;
        }
    }
    
    /**
     * Invokes its operand as a function with the parenthesised arguments parsed at construction,
     * one argument per comma-separated expression.
     */
    public class FunctionCall extends UnaryOperator
    {
        private List<Item> argitems = new ArrayList<Item>();
        
        public FunctionCall(Tokenizer toks)
        {
            ExpressionReader expReader = new ExpressionReader(toks);
            
            Item a;
            while((a = expReader.next()) != null)
            {
                argitems.add(a);
            }
        }
        
        /**
         * The callee is evaluated first, then the arguments from left to right. When the callee is
         * not a Function, its value is returned and the arguments are never evaluated, so 3(x = 1)
         * gives 3.0 and assigns nothing.
         */
        @Override
        public Object eval()
        {
            Object temp = evalFirst();
            if(temp instanceof Function)
            {
                Function function = (Function)temp;
                Object[] args = new Object[argitems.size()];
                for(int i = 0; i < args.length; ++i)
                {
                    args[i] = argitems.get(i).eval();
                }
                // A call registered by neverEver with the same function and argument values is
                // skipped and reported with the string "neverEver".
                if(nevers.contains(new NeverCall(function, args)))
                {
                    return "neverEver";
                }
                else
                {
                    return function.call(args);
                }
            }
            return temp;
        }
        
        @Override
        public int getPrecedence()
        {
            return FUNCTION_PRECEDENCE;
        }
        
        @Override
        public Collection<Item> getSubitems()
        {
            Collection<Item> list = super.getSubitems();
            list.addAll(argitems);
            return list;
        }
        
        /**
         * Builds the key by evaluating callee and arguments without making the call, so side
         * effects in the arguments still happen at registration.
         */
        @Override
        public NeverItem getNever()
        {
            Object temp = evalFirst();
            if(temp instanceof Function)
            {
                Function function = (Function)temp;
                Object[] args = new Object[argitems.size()];
                for(int i = 0; i < args.length; ++i)
                {
                    args[i] = argitems.get(i).eval();
                }
                return new NeverCall(function, args);
            }
            return null;
        }
    }
    
    /**
     * Carries a return value up through eval to the nearest catch, in Superroutine.call or
     * imagine.
     */
    public static class ReturnException extends RuntimeException
    {
        public final Object value;
        
        public ReturnException(final Object value)
        {
            this.value = value;
        }
    }
    
    /**
     * Wraps a parenthesised expression so it can be an operand; weight and assignment target pass
     * straight through to the inner item.
     */
    public class ParenExpression extends Item
    {
        Item it;
        
        public ParenExpression(Tokenizer toks)
        {
            this.it = new ExpressionReader(toks).next();
            // Empty parentheses stand for a random integer.
            if(this.it == null)
            {
                this.it = new NumberItem(rand.nextInt());
            }
        }
        
        @Override
        public Object eval()
        {
            return it.eval();
        }
        
        @Override
        public String getLValue()
        {
            return it.getLValue();
        }
        
        @Override
        public int getPrecedence()
        {
            return HIGHEST_PRECEDENCE;
        }
        
        @Override
        public int weight()
        {
            return it.weight();
        }
        
        @Override
        public Collection<Item> getSubitems()
        {
            List<Item> list = new ArrayList<Item>();
            list.add(it);
            return list;
        }
    }
    
    public class Return extends UnaryOperator
    {
        private String name;
                
        public Return(String name)
        {
            this.name = name;
        }
        
        /**
         * The operand is evaluated before the throw, so its side effects happen even if nothing
         * catches the return.
         */
        @Override
        public Object eval()
        {
            throw new ReturnException(evalFirst());
        }
        
        @Override
        public int getPrecedence()
        {
            return FUNCTION_PRECEDENCE;
        }
        
        @Override
        public boolean returnsTo(String sup)
        {
            return name.equals(sup);
        }
        
        /**
         * Only a return aimed at the current caller can be chosen by ';' or 'then'; any other
         * return has weight 0 there.
         */
        @Override
        public int weight()
        {
            return name.equals(caller) ? 1 : 0;
        }
    }
    
    /**
     * Adds the right operand. take is overridden to fill it, so the parser's takeFirst sets the
     * left operand and take the right.
     */
    public abstract class BinaryOperator extends UnaryOperator implements TakesMore
    {
        private Item y;
        
        /**
         * A missing right operand yields a random int rather than failing.
         */
        public Object evalSecond()
        {
            if(y == null)
            {
                return rand.nextInt();
            }
            return y.eval();
        }
        
        public Item second()
        {
            return y;
        }
        
        @Override
        public void take(Item item)
        {
            y = item;
        }
        
        @Override
        public Collection<Item> getSubitems()
        {
            Collection<Item> list = super.getSubitems();
            list.add(y);
            return list;
        }
    }
    
    /**
     * Numbers become doubles and anything else becomes its hash code, so arithmetic and ordering
     * on strings work on hash values.
     */
    private double beforeMath(final Object obj)
    {
        if(obj instanceof Number)
        {
            return ((Number)obj).doubleValue();
        }
        else
        {
            return obj.hashCode();
        }
    }    
    
    /**
     * False for Boolean.FALSE, numeric zero, NaN (the only value unequal to itself) and the empty
     * string; everything else is true, including "0" and 0.5.
     */
    private boolean toBool(Object obj)
    {
        return obj != null & !obj.equals(Boolean.FALSE) && (!(obj instanceof Number) || ((((Number)obj).doubleValue()) != 0. && (((Number)obj).doubleValue()) == ((Number)obj).doubleValue())) && !obj.equals("");
    }

    /**
     * Chooses numeric or text behaviour per evaluation: both operands must be Numbers for the
     * numeric path; otherwise the left one is turned into text and the right one is passed
     * unchanged.
     */
    public abstract class StrNumOperator extends BinaryOperator
    {
        public abstract Object evalNum(final double a, final double b);
        public abstract Object evalStr(final String a, final Object b);

        @Override
        public Object eval()
        {
            Object arg1 = evalFirst();
            Object arg2 = evalSecond();
            if(arg1 instanceof Number && arg2 instanceof Number)
            {
                return evalNum(((Number)arg1).doubleValue(), ((Number)arg2).doubleValue());
            }
            else
            {
                return evalStr(arg1.toString(), arg2);
            }
        }
    }
    
    public class Add extends StrNumOperator
    {
        @Override
        public Object evalNum(final double a, final double b)
        {
            return a + b;
        }
        /**
         * Concatenates as text: "a" + 1 gives "a1.0" and 1 + "a" gives "1.0a".
         */
        @Override
        public Object evalStr(final String a, final Object b)
        {
            return a + b;
        }
        @Override
        public int getPrecedence()
        {
            return ADDITION_PRECEDENCE;
        }
    }
    
    public class Subtract extends StrNumOperator
    {
        @Override
        public Object evalNum(final double a, final double b)
        {
            return a - b;
        }
        /**
         * Strips b as a prefix: "abc" - "ab" gives "c"; when a does not start with b, for example
         * "abc" - "x", the result is 0.0.
         */
        @Override
        public Object evalStr(final String a, final Object b)
        {
            if(a.startsWith(b.toString()))
            {
                return a.substring(b.toString().length());
            }
            return 0.;
        }
        @Override
        public int getPrecedence()
        {
            return ADDITION_PRECEDENCE;
        }
    }
    
    public class Multiply extends StrNumOperator
    {
        @Override
        public Object evalNum(final double a, final double b)
        {
            return a * b;
        }
        /**
         * Repeats a by the whole part of b, then appends the fraction of its length: "ab" * 2.5
         * gives "abab" plus the first (int)(0.5 * 2) = 1 character, "ababa". Negative counts give
         * "".
         */
        @Override
        public Object evalStr(final String a, final Object b)
        {
            double x = beforeMath(b);
            int xint = (int)x;
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < xint; ++i)
            {
                sb.append(a);
            }
            sb.append(a.substring(0, Math.max(0, (int)((x - xint) * a.length()))));
            return sb.toString();
        }        
        @Override
        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }
    
    public class Divide extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            // Double division, so dividing by zero gives infinity or NaN instead of throwing.
            return beforeMath(evalFirst()) / beforeMath(evalSecond());
        }
        
        @Override
        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }
    
    public class Mod extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            // Java's floating remainder keeps the dividend's sign: -7 % 3 gives -1.0.
            return beforeMath(evalFirst()) % beforeMath(evalSecond());
        }
        
        @Override
        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }
    
    public class Pow extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return Math.pow(beforeMath(evalFirst()), beforeMath(evalSecond()));
        }
        
        @Override
        public int getPrecedence()
        {
            return EXPONENT_PRECEDENCE;
        }
    }
    
    public class RandOp extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            // Normal sample with mean a and standard deviation |b|/2: 10 ++ 4 centres on 10 with
            // spread 2.
            return beforeMath(evalFirst()) + beforeMath(evalSecond()) / 2 * rand.nextGaussian();
        }
        
        @Override
        public int getPrecedence()
        {
            return ADDITION_PRECEDENCE;
        }
    }
    
    /**
     * Numbers become characters through their 16-bit value, and other arguments are appended as
     * text. Only the last argument decides the result: if it is a number, or there are no
     * arguments, the text is returned; otherwise a random character's code is returned.
     */
    public class Asky extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            // For example, asky(72, 105) gives "Hi", while asky(72, "x") builds "Hx" and returns
            // 72.0 or 120.0.
            boolean isString = true;
            StringBuffer str = new StringBuffer();
            for(Object obj : args)
            {
                if(obj instanceof Number)
                {
                    str.append((char)((Number)obj).shortValue());
                    isString = true;
                }
                else
                {
                    isString = false;
                    str.append(obj);
                }
            }
            if(isString || str.length() == 0)
            {
                return str.toString();
            }
            else
            {
                return new Double(str.charAt(rand.nextInt(str.length())));
            }
        }
    }

    public class Truck extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            StringBuffer sb = new StringBuffer();
            for(Object obj : args)
            {
                sb.append(obj);
            }
            // Keeps the first half of the concatenated arguments, rounding down: truck("abc")
            // gives "a" and truck("ab", "cd") gives "ab".
            return sb.toString().substring(0, sb.length() / 2);
        }
    }
    
    public class Assign extends BinaryOperator
    {
        /**
         * The target comes from getLValue, so a plain variable is named rather than read. The
         * right side is evaluated exactly once.
         */
        @Override
        public Object eval()
        {
            String name = first().getLValue();
            Object val = evalSecond();
            // A name and value pair blocked by neverEver leaves the variable unchanged, yet the
            // value is still returned as if assigned.
            if(!nevers.contains(new NeverAssign(name, val)))
            {
                variables.put(name, val);
            }
            return val;
        }
        
        @Override
        public int getPrecedence()
        {
            return ASSIGN_PRECEDENCE;
        }
        
        /**
         * Evaluates the right side to build the key without assigning, so its side effects happen
         * at registration.
         */
        @Override
        public NeverItem getNever()
        {
            String name = first().getLValue();
            Object val = evalSecond();
            return new NeverAssign(name, val);
        }
    }
    
    /**
     * Comparisons yield 1.0 or 0.0 rather than booleans, so their results can feed arithmetic
     * directly.
     */
    private class Less extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return beforeMath(evalFirst()) < beforeMath(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    private class LessEq extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return beforeMath(evalFirst()) <= beforeMath(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    private class Greater extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return beforeMath(evalFirst()) > beforeMath(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    private class GreaterEq extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return beforeMath(evalFirst()) >= beforeMath(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    private class Equal extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            // Uses equals on the raw values, so types matter: makeLessStringy() ? 0 gives 0.0,
            // because the Integer 0 does not equal the Double 0.0.
            return evalFirst().equals(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    private class NotEqual extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            return !evalFirst().equals(evalSecond()) ? new Double(1) : new Double(0);
        }
        
        @Override
        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }
    }
    
    /**
     * ';' does not run both sides. It flattens a chain of separators into one list where each
     * statement appears weight times, then evaluates one entry picked at random.
     */
    public class TwoStatements extends BinaryOperator
    {
        /**
         * ';' folds to the left, so a;b;c is ((a;b);c); the recursion on both sides lists every
         * statement. Weights are computed here, so random or reason-based weights are re-evaluated
         * on each evaluation.
         */
        private void createList(List<Item> items)
        {
            Item a = first();
            Item b = second();
            if(a instanceof TwoStatements)
            {
                ((TwoStatements)a).createList(items);
            }
            else
            {
                int num = a.weight();
                for(int i = 0; i < num; ++i)
                {
                    items.add(a);
                }
            }
            if(b instanceof TwoStatements)
            {
                ((TwoStatements)b).createList(items);
            }
            else
            {
                int num = b.weight();
                for(int i = 0; i < num; ++i)
                {
                    items.add(b);
                }
            }
        }
        
        /**
         * For example, please a; b lists a twice and b once, so a runs with probability 2/3.
         */
        @Override
        public Object eval()
        {
            List<Item> items = new LinkedList<Item>();
            createList(items);
            // When every weight is 0 nothing can be chosen; the output is replaced with "Error".
            if(items.isEmpty())
            {
                setOutput("Error");
                return "Error";
            }
            else
            {
                return pick(items).eval();
            }
        }
        
        @Override
        public int getPrecedence()
        {
            return STATEMENT_SEPERATOR_PRECEDENCE;
        }
    }

    /**
     * 'then' runs the left side weight times and then the right side weight times, calling
     * doAlways before each run; weight 0 skips a side.
     */
    public class Sequence extends BinaryOperator
    {
        @Override
        public Object eval()
        {
            List<Item> items = new LinkedList<Item>();
            Item a = first();
            Item b = second();
            int num = a.weight();
            for(int i = 0; i < num; ++i)
            {
                items.add(a);
            }
            num = b.weight();
            for(int i = 0; i < num; ++i)
            {
                items.add(b);
            }
            
            // Returned unchanged when both weights are 0 and nothing runs.
            Object temp = "Sequence";
            for(Item item : items)
            {
                doAlways();
                temp = item.eval();
            }
            return temp;
        }
        
        @Override
        public int getPrecedence()
        {
            return STATEMENT_SEPERATOR_PRECEDENCE;
        }
    }
    
    /**
     * Base of the prefix keywords. Evaluating runs the operand, and the weight passes through, so
     * modifiers stack: please please x has weight 4.
     */
    public abstract class Statement extends UnaryOperator
    {
        @Override
        public Object eval()
        {
            return evalFirst();
        }
        
        @Override
        public int getPrecedence()
        {
            return STATEMENT_PRECEDENCE;
        }
        
        @Override
        public int weight()
        {
            return first().weight();
        }
    }
    
    /**
     * Doubles the operand's weight, so it is picked twice as often or run twice by 'then'.
     */
    public class Please extends Statement implements TakesMore
    {
        @Override
        public int weight()
        {
            return 2 * super.weight();
        }
    }
    
    /**
     * Weight 0 keeps it out of ';' and 'then', but evaluated directly, for example as the whole
     * program, it still runs its operand.
     */
    public class Never extends Statement implements TakesMore
    {
        @Override
        public int weight()
        {
            return 0;
        }
    }
    
    /**
     * Weight is re-rolled each time it is asked: either 0 or the operand's full weight, with equal
     * odds.
     */
    public class Sometimes extends Statement implements TakesMore
    {
        @Override
        public int weight()
        {
            return rand.nextInt(2) * super.weight();
        }
    }
    
    /**
     * Repeats its operand while at least one of weight coin flips comes up true. Weight 1
     * continues with probability 1/2, weight 2 with 3/4, and weight 0 stops before running at all.
     */
    public class WildLoop extends Statement implements TakesMore
    {
        @Override
        public Object eval()
        {
            Object temp = "Loop";
            while(true)
            {
                doAlways();
                boolean bool = false;
                int weight = first().weight();
                for(int i = 0; i < weight; ++i)
                {
                    bool |= rand.nextBoolean();
                }
                // Returns the last body value, or "Loop" if the body never ran.
                if(bool)
                {
                    temp = evalFirst();
                }
                else
                {
                    return temp;
                }
            }
        }
        
        /**
         * Fixed at 1, so the operand's weight controls the repetition but not how often the loop
         * itself is chosen.
         */
        @Override
        public int weight()
        {
            return 1;
        }
    }
    
    /**
     * Prefix keyword that also takes a parenthesised argument list, parsed at construction into
     * one item per comma-separated expression.
     */
    public abstract class FunctionLikeStatement extends Statement implements TakesMore
    {
        private List<Item> argitems = new ArrayList<Item>();
        
        public FunctionLikeStatement(final Tokenizer toks)
        {
            // A null tokenizer leaves the argument list empty.
            if(toks == null)
            {
                return;
            }
            ExpressionReader expReader = new ExpressionReader(toks);
            
            Item a;
            while((a = expReader.next()) != null)
            {
                argitems.add(a);
            }
        }
        
        public List<Item> getArgs()
        {
            return argitems;
        }
        
        @Override
        public Collection<Item> getSubitems()
        {
            Collection<Item> list = super.getSubitems();
            list.addAll(argitems);
            return list;
        }
    }
    
    /**
     * The operand counts once for each true reason: because(1, 0, "a") please x has weight 2 × 2 =
     * 4.
     */
    public class BecauseStatement extends FunctionLikeStatement
    {
        public BecauseStatement(final Tokenizer toks)
        {
            super(toks);
        }
        
        /**
         * weight() re-evaluates every reason here, so their side effects repeat on each
         * evaluation. With no true reason it throws, which run reports as "Uncaught: Bad reason!".
         */
        @Override
        public Object eval()
        {
            if(weight() == 0)
            {
                throw new RuntimeException("Bad reason!");
            }
            else
            {
                return super.eval();
            }
        }
        
        @Override
        public int weight()
        {
            List<Item> args = getArgs();
            
            int iweight = 0;
            for(Item item : args)
            {
                iweight += toBool(item.eval()) ? 1 : 0;
            }
            
            return iweight * super.weight();
        }
    }
    
    public class TooLoop extends FunctionLikeStatement
    {
        public TooLoop(final Tokenizer toks)
        {
            super(toks);
        }
        
        /**
         * The first argument runs once as set-up, then the body runs at least once and repeats
         * while the second argument is true. For example, too(i = 0, i < 3) i = i + 1 runs the
         * body three times. At least two arguments are needed.
         */
        @Override
        public Object eval()
        {
            List<Item> args = getArgs();
            args.get(0).eval();
            Object temp = "Loop";
            do
            {
                doAlways();
                temp = super.eval();
            }while(toBool(args.get(1).eval()));
            return temp;
        }
    }
    
    /**
     * Named block written as super name body. Defining it runs nothing: evaluation gives its name,
     * and weight 0 keeps it out of ';' and 'then'. Its body runs only through call.
     */
    public class Superroutine extends Statement implements TakesMore
    {
        public final String name;
        Superroutine parent;
        
        public Superroutine(final String name)
        {
            this.name = name;
        }
        
        @Override
        public Object eval()
        {
            return name;
        }
        
        @Override
        public int weight()
        {
            return 0;
        }
                
        /**
         * Listed once per unit of the body's weight, so a body of weight 0 can never be called and
         * please doubles its chance of being picked.
         */
        @Override
        public Collection<Superroutine> getSuperroutines()
        {
            List<Superroutine> sups = new ArrayList<Superroutine>();
            for(int i = 0, weight = first().weight(); i < weight; ++i)
            {
                sups.add(this);
            }
            return sups;
        }
        
        /**
         * Links each directly nested superroutine, and recursively theirs, to its enclosing one.
         * run does this on main before calling it, so Call can climb the parent links.
         */
        public void calculateParents()
        {
            for(Superroutine sup : first().getSuperroutines())
            {
                sup.parent = this;
                sup.calculateParents();
            }
        }
        
        /**
         * Looks among nested superroutines for any containing a return aimed at the current
         * superroutine and descends into one at random. When none exists, this superroutine
         * becomes current and runs its body, giving "end" or the value of a return thrown from it.
         */
        public Object call()
        {
            List<Superroutine> sups = new ArrayList<Superroutine>();
            for(Superroutine sup : first().getSuperroutines())
            {
                if(sup.returnsTo(currentSuperroutine.name))
                {
                    sups.add(sup);
                }
            }
            // currentSuperroutine stays set to this after the body finishes; Call restores its
            // saved value.
            if(sups.isEmpty())
            {
                try
                {
                    currentSuperroutine = this;
                    evalFirst();
                    return "end";
                }
                catch(ReturnException ex)
                {
                    return ex.value;
                }
            }
            else
            {
                return pick(sups).call();
            }
        }
    }
    
    /**
     * Transfers control to the parent of the current superroutine, making the current name the
     * caller so returns naming it become selectable. The saved superroutine and caller are put
     * back afterwards; at top level main has no parent, so it throws.
     */
    public class Call extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            Superroutine oldSuper = currentSuperroutine;
            String oldCaller = caller;
            caller = currentSuperroutine.name;
            Superroutine sup = currentSuperroutine.parent;
            if(sup == null)
            {
                throw new RuntimeException("Not in a superroutine");
            }
            Object ret = sup.call();
            currentSuperroutine = oldSuper;
            caller = oldCaller;
            return ret;
        }
    }
    
    /**
     * Deferred evaluation of an item together with a snapshot of chosen variables. It is resolved
     * at most once, and the result is cached.
     */
    public class Procrastinated
    {
        private Item item;
        private Object result;
        private Map<String,Object> vars;
        
        public Procrastinated(final Map<String,Object> vars, final Item item)
        {
            this.item = item;
            this.vars = vars;
        }
        
        /**
         * Lets a variable read see the result once resolved, and the pending object until then.
         */
        public Object decay()
        {
            if(item == null)
            {
                return result;
            }
            else
            {
                return this;
            }
        }
        
        /**
         * On the first call the captured variables are copied into the global table, overwriting
         * current values, before the item runs. The item is then cleared, so later calls return
         * the cached result without evaluating again.
         */
        public Object deadline()
        {
            if(item == null)
            {
                return result;
            }
            else
            {
                variables.putAll(vars);
                result = item.eval();
                item = null;
                return result;
            }
        }
    }

    /**
     * procrastinate(a, b) body defers body and captures the named arguments as they are now. For
     * example, with x = 1, procrastinate(x) answer(x), then x = 2, a later deadline() sets x back
     * to 1 before answer runs.
     */
    public class Procrastinate extends FunctionLikeStatement
    {
        public Procrastinate(final Tokenizer toks)
        {
            super(toks);
        }
        
        @Override
        public Object eval()
        {
            List<Item> args = getArgs();
            
            Map<String,Object> vars = new HashMap<String,Object>();
            
            // Each argument is captured under its assignment-target name with its current value.
            for(Item arg : args)
            {
                String name = arg.getLValue();
                Object value = arg.eval();
                vars.put(name, value);
            }
            Procrastinated pro = new Procrastinated(vars, first());
            procrastinated.offer(pro);
            return pro;
        }
        
        @Override
        public int weight()
        {
            return 1;
        }
    }
    
    /**
     * With arguments, each Procrastinated argument is resolved and taken off the queue, other
     * values pass through, and the last argument's value is returned. Without arguments, the
     * oldest queued item is resolved, or a random number is returned if the queue is empty.
     */
    public class Deadline extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            if(args.length > 0)
            {
                Object last = null;
                for(Object obj : args)
                {
                    if(obj instanceof Procrastinated)
                    {
                        last = ((Procrastinated)obj).deadline();
                        procrastinated.remove(obj);
                    }
                    else
                    {
                        last = obj;
                    }
                }
                return last;
            }
            else
            {
                Procrastinated pro = procrastinated.poll();
                if(pro == null)
                {
                    return rand.nextDouble();
                }
                else
                {
                    return pro.deadline();
                }
            }
        }
    }
    
    /**
     * Runs the operand through imagine, so its value is kept but its effects are undone.
     */
    public class Imagine extends Statement implements TakesMore
    {
        @Override
        public Object eval()
        {
            return imagine(first());
        }
    }
    
    /**
     * Runs the operand now and registers it for every later doAlways. Each evaluation adds another
     * entry, so evaluating the statement twice makes the operand run twice per step.
     */
    public class Always extends Statement implements TakesMore
    {
        @Override
        public Object eval()
        {
            alwayses.add(first());
            return super.eval();
        }
    }
    
    /**
     * Queues the operand without running it and returns its weight at registration. doAlways later
     * uses its weight at that moment as the firing chance.
     */
    public class Sometime extends Statement implements TakesMore
    {
        @Override
        public Object eval()
        {
            sometimes.add(first());
            return first().weight();
        }
        
        @Override
        public int weight()
        {
            return 1;
        }
    }
    
    /**
     * Registers the key of the operand's assignment or call without performing it. The key
     * building still evaluates the operand's parts, such as the right-hand side or the arguments.
     */
    public class NeverEver extends Statement implements TakesMore
    {
        @Override
        public Object eval()
        {
            nevers.add(first().getNever());
            return "Nope.  I won't.";
        }
    }
    
    /**
     * Ends the run: run swallows the exception and keeps the output so far, while imagine turns it
     * into the value "goAway" unless the stop flag is set.
     */
    public class GoAway extends Function
    {
        @Override
        public Object call(Object[] args)
        {
            throw new StopException();
        }
    }
    
    /**
     * Thrown by goAway and by doAlways when the inherited stop flag is set.
     */
    public class StopException extends RuntimeException {}
    
    /**
     * Resets state, then either answers two fixed phrases or compiles and runs the program as
     * main's body. A stop ends quietly; any other exception replaces the output with "Uncaught: "
     * and its message.
     */
    @Override
    public void run(String str)
    {
        resetState();
        
        try
        {
            // Both phrases are compared ignoring case and are never parsed; they differ only in
            // the final period.
            if(str.equalsIgnoreCase("your program here"))
            {
                setOutput("I lose.");
            }
            else if(str.equalsIgnoreCase("your program here."))
            {
                setOutput("Wow!! It actually works!!");
            }
            else
            {
                Item item = compile(str);

                // An empty program parses to nothing.
                if(item == null)
                {
                    setOutput("How boring.");
                }
                else
                {
                    // calculateParents must follow takeFirst and come before call, because the
                    // parent links come from main's body and Call relies on them.
                    currentSuperroutine.takeFirst(item);
                    currentSuperroutine.calculateParents();
                    currentSuperroutine.call();
                }
            }
        }
        catch(StopException ex) {}
        catch(Exception e)
        {
            setOutput("Uncaught: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Parses only the first comma-separated expression; anything after a top-level comma is
     * ignored.
     */
    public Item compile(String str)
    {
        return new ExpressionReader(new Tokenizer(str, Tokenizer.getStandardAttributes())).next();
    }
}
