/*
 * Interprets a language in which any number can be given a new value. compileExpr parses each
 * source line with a precedence stack into an Expression tree, and compile nests those trees into
 * Block and Loop statements. run then executes them and writes to the output inherited from
 * ProgLang. Every literal is looked up through getNumber in the shared variables table, so an
 * assignment changes what a number means for the rest of the run. Arithmetic is rescaled by the
 * current values of 0 and 1 through beforeMath and afterMath, and user errors surface as
 * Exception42, whose code run appends to the output.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The inner classes are not static, so their eval and run methods reach variables, stop and the
 * output methods of this applet instance.
 */
public class FortyTwo extends ProgLang
{
    //Maps numbers to the values they have been reassigned to
	private Hashtable<Double, Double> variables;
    //Random number generator
	private Random rand;

    public FortyTwo()
    {
        // Cleared again at the start of every run, so reassignments never carry from one run to
        // the next.
        variables = new Hashtable<Double, Double>();
        rand = new Random();
    }


    //A 42 Exception
    //Raised when something goes wrong (aka a user error / syntax error)
    private class Exception42 extends RuntimeException
    {
        /**
         * Codes used: 0 unary without operand, 1 empty bracket, 2 and 3 binary without left or
         * right operand, 4 operand after a number, 4.1 second operand, 5 unbalanced brackets, 6
         * close without open, 7 loop never closed. A malformed number or input uses Math.PI.
         */
        public Exception42(double d)
        {
            //The error code is the message
            super(Double.toString(d));
        }
    }

    
    //A block of code
    //Contains a series of statements to run, as well as the parent
    private class Block extends Statement
    {
        //Set the "parent" block of this block
        //Null if it doesn't have a parent
        public Block parent;
        //The various statements for this block (since its just classes of statements, can run any kind of statement
        public Vector<Statement> statements;
        //Set the instance variables
        private Block()
        {
            //Namely the vector with the statements.
            statements = new Vector<Statement>();
        }
        
        //Run all the statments
        public void run()
        {
            //For all the statements
            for(Statement stmt : statements)
            {
                //If we're supposed to end
                if(stop)
                    return;
                //Run the statement
                stmt.run();
            }
        }
    }
    //loops are blocks, with a expression for how to end the loop
    private class Loop extends Block
    {
        /**
         * Set by compile from a side-effect-free boolean line and evaluated again before every
         * pass.
         */
        public Expression condition;
        public void run()
        {
            // Any value other than the current 0 counts as true; comparisons return getNumber(0)
            // for false, so they stay consistent with this test after 0 is reassigned.
            while(condition.eval() != getNumber(0))
            {
                // Checked once per pass as well as before each statement in Block.run, so Stop
                // also ends a loop whose body is empty.
                if(stop)
                    return;
                super.run();
            }
        }
    }
    //statements must be run
    private abstract class Statement
    {
        public abstract void run();
    }
    //an expression makes up most of the statements
    private abstract class Expression extends Statement
    {
        public abstract double eval();

        public abstract int getPrecedence();
        public abstract void take(Expression child);

        //A plain 42 prints the value of 9, a plain -42 reads input into 5
        public void run()
        {
            // eval runs first for every statement, so an assignment takes effect even though its
            // value is never printed.
            double returnVal = eval();
            // The test is against the current value of 42, not the literal, so a line such as 40+2
            // also prints, and after 42←7 a plain 7 does too.
            if(!hasSideEffects() && returnVal == getNumber(42))
            {
                // Appended as a double, e.g. 9.0 while 9 is unchanged.
                appendOutput(getNumber(9)+"\n");
            }
            else if(!hasSideEffects() && returnVal == getNumber(-42))
            {
                try
                {

                    // input() blocks this interpreter thread until the user presses Enter; text
                    // that does not parse as a double is reported with code π.
                    variables.put(5.0, new Double(input()));
                }
                catch(NumberFormatException exc)
                {
                    throw new Exception42(Math.PI);
                }
            }
        }

        /**
         * The number an assignment writes to; by default the evaluated value, so (2+3)←7 reassigns
         * 5.
         */
        public double getLValue()
        {
            return eval();
        }

        public boolean isConstantLValue()
        {
            return false;
        }

        /**
         * Only Assign reports true itself, and the wrappers and binary operators pass it up from
         * their operands; compile uses it so that no line containing an assignment becomes a loop
         * condition or a loop end.
         */
        public boolean hasSideEffects()
        {
            return false;
        }

        /**
         * Called once on the finished tree by compileExpr; nodes with required operands throw when
         * one is missing and recurse into their children.
         */
        public void check()
        {
        }

        /**
         * compile turns a side-effect-free line with this flag into a loop; a bracketed comparison
         * such as (1<2) keeps the default false, since ParenExpression does not override it.
         */
        public boolean isBoolean()
        {
            return false;
        }
    }
    
    //A number literal
    private class NumberExpression extends Expression
    {
        private double value;
        public NumberExpression(double d)
        {
            super();
            value = d;
        }

        public int getPrecedence()
        {
            return NUMBER_PRECEDENCE;
        }

        //finds the number
        public double eval()
        {
            // Looked up on every evaluation, so the literal follows later reassignments.
            return getNumber(value);
        }

        public double getLValue()
        {
            // Assignment writes to the literal itself, not to its current value: after 5←7, 5←8
            // changes 5 again rather than 7.
            return value;
        }

        public boolean isConstantLValue()
        {
            return true;
        }

        /**
         * Reached when closeAll chains a later operand onto this number, so both 1 2 and 1(2) end
         * here with code 4.
         */
        public void take(Expression child)
        {
            //a number takes no operand
            if(child != null)
                throw new Exception42(4);
        }
    }
    
    //Computes the negative
    private class NegativeExpression extends Expression
    {
        private Expression negate;
        public double eval()
        {
            // Negation on the scale set by 0 and 1 reflects the value about the current 0: after
            // 0←5, -3 gives 7, since beforeMath(3) is 0.5 and afterMath(-0.5) is 7.
            return afterMath(-beforeMath(negate.eval()));
        }

        public int getPrecedence()
        {
            // Reports number precedence even before it has its operand, so a later binary operator
            // pops it together with that operand: -2+3 parses as (-2)+3 and -2^2 as (-2)^2.
            return NUMBER_PRECEDENCE;
        }

        public boolean hasSideEffects()
        {
            return negate.hasSideEffects();
        }

        public void check()
        {
            // A lone -, or the - in 2*-, ends here with code 0.
            if(negate == null)
            {
                throw new Exception42(0);
            }
            negate.check();
        }

        public void take(Expression child)
        {
            if(negate != null)
                throw new Exception42(4.1);
            negate = child;
        }
    }
    //Computes not
    private class NotExpression extends Expression
    {
        private Expression negate;
        public double eval()
        {
            // Yields the current 1 when the operand equals the current 0, else the current 0;
            // unlike negation, no rescaling is done.
            return negate.eval()==getNumber(0)?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return LOGIC_PRECEDENCE;
        }

        public boolean hasSideEffects()
        {
            return negate.hasSideEffects();
        }

        public void check()
        {
            if(negate == null)
            {
                throw new Exception42(0);
            }
            negate.check();
        }

        public void take(Expression child)
        {
            if(negate != null)
                throw new Exception42(4.1);
            negate = child;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }
    
    //A parenthesized expression
    private class ParenExpression extends Expression
    {
        protected Expression expr;
        public double eval()
        {
            return expr.eval();
        }

        public int getPrecedence()
        {
            // Once closed, the bracket sits on the stack as one finished operand, so operators pop
            // it like a literal.
            return NUMBER_PRECEDENCE;
        }

        public boolean hasSideEffects()
        {
            return expr.hasSideEffects();
        }

        public void check()
        {
            if(expr == null)
            {
                throw new Exception42(1);
            }
            expr.check();
        }

        public void take(Expression child)
        {
            // A second take means an operand follows the closing bracket, as in (1)2, giving code
            // 4.1.
            if(expr != null)
                throw new Exception42(4.1);
            expr = child;
        }

        //The bracket that closes this expression
        public char getEndParen()
        {
            // closeParen returns this node so compileExpr can compare it with the closing
            // character; (1] fails with code 5.
            return ')';
        }
    }
    
    //Gets the value of a number: [x]
    private class GetExpression extends ParenExpression
    {
        public double eval()
        {
            // Looks the value up twice: after 5←7 and 7←3, [5] gives 3 while a plain 5 gives 7.
            return getNumber(expr.eval());
        }

        public double getLValue()
        {
            // As a target, [x] writes to the number x evaluates to, so after 5←7, [5]←1 reassigns
            // 7 and leaves 5 alone.
            return expr.eval();
        }

        public char getEndParen()
        {
            return ']';
        }
    }
    //An Open paren expression
    private class OpenParenExpression extends Expression
    {
        /**
         * Only a stack marker: closeParen hands the contents to it and then discards it, so it
         * never appears in a finished tree.
         */
        private Expression expr;
        public double eval()
        {
            return expr.eval();
        }

        /**
         * LOWEST_PRECEDENCE is above every operator's precedence, so no BinaryOperator constructor
         * pops past an open bracket.
         */
        public int getPrecedence()
        {
            return LOWEST_PRECEDENCE;
        }

        public boolean hasSideEffects()
        {
            return expr.hasSideEffects();
        }

        public void check()
        {
            if(expr == null)
            {
                throw new Exception42(1);
            }
            expr.check();
        }

        public void take(Expression child)
        {
            if(expr != null)
                throw new Exception42(4.1);
            else
                expr = child;
        }
    }


    //Close a parenthesis
    public ParenExpression closeParen(Stack<Expression> stack)
    {
        // Pops the entries above the marker from the top down, each taking the previously popped
        // one as its operand, so the entry nearest the marker becomes the root: for (2+3) the
        // entries Add(x=2) and 3 collapse to Add with y=3.
        Expression unclosed = null;
        //collapse everything down to the open paren
        while(!stack.isEmpty() && !(stack.peek() instanceof OpenParenExpression))
        {
            Expression newUnclosed = stack.pop();
            if(unclosed != null)
                newUnclosed.take(unclosed);
            unclosed = newUnclosed;
        }

        //No start paren...
        if(stack.isEmpty())
            throw new Exception42(6);

        // Pops the marker; unclosed is null for an empty pair, which check later reports as code
        // 1.
        stack.pop().take(unclosed);
        //the paren expression sits under the open paren
        stack.peek().take(unclosed);
        // The entry below a marker is always the ParenExpression or GetExpression pushed with it,
        // because no operator pops past a marker, so the cast holds and the closed bracket stays
        // on the stack as an operand.
        return (ParenExpression)stack.peek();
    }

    //Collapse the whole stack; fails if a paren is still open
    public Expression closeAll(Stack<Expression> stack)
    {
        // Same top-down collapse as closeParen, but over the whole stack; a line with nothing
        // pushed returns null.
        Expression unclosed = null;
        while(!stack.isEmpty() && !(stack.peek() instanceof OpenParenExpression))
        {
            Expression newUnclosed = stack.pop();
            if(unclosed != null)
                newUnclosed.take(unclosed);
            unclosed = newUnclosed;
        }

        // A remaining entry can only be an OpenParenExpression, meaning a bracket was never
        // closed, as in (1+2.
        if(!stack.isEmpty())
            throw new Exception42(5);
        
        return unclosed;
    }

    //Binary operation
    private abstract class BinaryOperator extends Expression
    {
        protected Expression x, y;
        /**
         * Before the operator is pushed, it absorbs the finished left side: entries that bind at
         * least as tightly are popped and chained into x. For 2-3-4 the second minus pops 3 and
         * the first Subtract, giving (2-3)-4. Assignment pops only tighter entries, so 1←2←3
         * groups as 1←(2←3).
         */
        public BinaryOperator(Stack<Expression> stack)
        {
            // getPrecedence is called from this super constructor; that works because each
            // subclass returns a constant and needs no field of its own.
            Expression unclosed = null;
            while(!stack.isEmpty() &&
                   (getPrecedence() == ASSIGN_PRECEDENCE? 
                    stack.peek().getPrecedence() < getPrecedence():
                    stack.peek().getPrecedence() <= getPrecedence()))
            {
                Expression newUnclosed = stack.pop();
                if(unclosed != null)
                    newUnclosed.take(unclosed);
                unclosed = newUnclosed;
            }
            // x stays null when nothing on top binds tightly enough, as in +3, which check reports
            // as code 2.
            x = unclosed;
        }

        public boolean hasSideEffects()
        {
            return x.hasSideEffects() || y.hasSideEffects();
        }

        public void check()
        {
            if(x == null)
            {
                throw new Exception42(2);
            }
            // A trailing operator such as 3+ ends here.
            if(y == null)
            {
                throw new Exception42(3);
            }
            x.check();
            y.check();
        }

        /**
         * y arrives when the stack is collapsed by a later operator, a closing bracket or
         * closeAll.
         */
        public void take(Expression child)
        {
            if(y != null)
                throw new Exception42(4.1);
            else
                y = child;
        }
    }
    //Adds
    private class Add extends BinaryOperator
    {
        public Add(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // Operands are mapped to the 0-1 scale, added and mapped back: after 0←5, 3+3 gives 1,
            // since each 3 maps to 0.5, and the sum 1 maps back to (1-5)*1+5.
            return afterMath(beforeMath(x.eval()) + beforeMath(y.eval()));
        }

        public int getPrecedence()
        {
            return ADDITION_PRECEDENCE;
        }
    }
    //Subtracts
    private class Subtract extends BinaryOperator
    {
        public Subtract(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return afterMath(beforeMath(x.eval()) - beforeMath(y.eval()));
        }

        public int getPrecedence()
        {
            return ADDITION_PRECEDENCE;
        }
    }

    //Multiplies
    private class Multiply extends BinaryOperator
    {
        public Multiply(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // After 1←2, 3*3 gives 4.5: each 3 maps to 1.5, and the product 2.25 maps back to
            // 2*2.25+0.
            return afterMath(beforeMath(x.eval()) * beforeMath(y.eval()));
        }

        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }

    //divides
    private class Divide extends BinaryOperator
    {
        public Divide(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return afterMath(beforeMath(x.eval()) / beforeMath(y.eval()));
        }

        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }

   
    //Modulo
    private class Mod extends BinaryOperator
    {
        public Mod(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // Java's % on doubles keeps the sign of the dividend, applied here to the rescaled
            // operands.
            return afterMath(beforeMath(x.eval()) % beforeMath(y.eval()));
        }

        public int getPrecedence()
        {
            return MULTIPLICATION_PRECEDENCE;
        }
    }
    
    //Raises to the power
    private class Pow extends BinaryOperator
    {
        public Pow(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // The exponent is rescaled too, so after 1←2, 2^2 gives 2: both 2s map to 1, and 1^1
            // maps back to 2.
            return afterMath(Math.pow(beforeMath(x.eval()),beforeMath(y.eval())));
        }

        public int getPrecedence()
        {
            return EXPONENT_PRECEDENCE;
        }
    }

    
    //Assigns
    private class Assign extends BinaryOperator
    {
        public Assign(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // The right side is evaluated before the target is computed, so in [5]←(5←3) the
            // target already sees 5 as 3.
            double result = y.eval();
            // Stored without rescaling, and the same value is the result of the whole assignment,
            // so 1←2←3 sets both 1 and 2 to 3.
            variables.put(x.getLValue(),result);
            return result;
        }

        public int getPrecedence()
        {
            return ASSIGN_PRECEDENCE;
        }

        public boolean hasSideEffects()
        {
            return true;
        }
    }

    
    //Less than
    private class Less extends BinaryOperator
    {
        public Less(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // Both sides are rescaled first, so when the current 1 is below the current 0 the
            // order flips: after 1←-1, 2<3 is false.
            return beforeMath(x.eval()) < beforeMath(y.eval())?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //<=
    private class LessEq extends BinaryOperator
    {
        public LessEq(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return beforeMath(x.eval()) <= beforeMath(y.eval())?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //>
    private class Greater extends BinaryOperator
    {
        public Greater(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return beforeMath(x.eval()) > beforeMath(y.eval())?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //>=
    private class GreaterEq extends BinaryOperator
    {
        public GreaterEq(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return beforeMath(x.eval()) >= beforeMath(y.eval())?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }


    // ='s
    private class Equal extends BinaryOperator
    {
        public Equal(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // Compares the raw values without rescaling; Ø=Ø is false, since NaN never equals
            // itself.
            return x.eval() == y.eval()?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //!=
    private class NotEqual extends BinaryOperator
    {
        public NotEqual(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            return x.eval() != y.eval()?getNumber(1):getNumber(0);
        }

        public int getPrecedence()
        {
            return COMPARE_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //Ands
    private class And extends BinaryOperator
    {
        public And(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // Returns an operand's value rather than a normalised truth value: 2&3 gives 3 and 0&3
            // gives 0.
            double result = x.eval();
            //lazy evaluation
            if(result == getNumber(0))
                return result;
            return y.eval();
        }

        public int getPrecedence()
        {
            return LOGIC_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

    //Ors
    private class Or extends BinaryOperator
    {
        public Or(Stack<Expression> stack)
        {
            super(stack);
        }

        public double eval()
        {
            // 2|3 gives 2; y is evaluated only when x equals the current 0, so an assignment on
            // the right runs only then.
            double result = x.eval();
            if(result != getNumber(0))
                return result;
            return y.eval();
        }

        public int getPrecedence()
        {
            return LOGIC_PRECEDENCE;
        }

        public boolean isBoolean()
        {
            return true;
        }
    }

   

    //the current value of a number, which may have been reassigned
    public double getNumber(double v)
    {
        // Keys are compared with Double.equals, so a reassigned Ø is found again, because NaN keys
        // match even though Ø=Ø is false.
        if(variables.containsKey(v))
            return variables.get(v);
        else
            return v;
    }

    public double beforeMath(double v)
    {
        // Maps v onto a scale where the current 0 is 0 and the current 1 is 1; with neither
        // reassigned v comes back unchanged. If 0 and 1 hold the same value the divisor is zero
        // and the result is infinite or NaN.
        return (v - getNumber(0)) / (getNumber(1) - getNumber(0));
    }

    public double afterMath(double v)
    {
        // Inverse of beforeMath: after 0←5, afterMath(1) is (1-5)*1+5 = 1 and afterMath(0) is 5.
        return (getNumber(1) - getNumber(0)) * v + getNumber(0);
    }

    /**
     * Lower numbers bind tighter. Numbers, negations and closed brackets are 0. NotExpression
     * reports 5, the same as & and |, so !1<2 reads as !(1<2) while !1&2 reads as (!1)&2.
     * Only OpenParenExpression reports LOWEST_PRECEDENCE.
     */
    public static final int NUMBER_PRECEDENCE = 0;
    public static final int EXPONENT_PRECEDENCE = 1;
    public static final int MULTIPLICATION_PRECEDENCE = 2;
    public static final int ADDITION_PRECEDENCE = 3;
    public static final int COMPARE_PRECEDENCE = 4;
    public static final int LOGIC_PRECEDENCE = 5;
    /**
     * The loosest operator, so in 9←2+3 the sum is what 9 receives.
     */
    public static final int ASSIGN_PRECEDENCE = 6;
    public static final int LOWEST_PRECEDENCE = 7;

    

    //compile one line
    public Expression compileExpr(String code)
    {
        // Operands and prefix operators are pushed as they are found, each binary operator
        // collapses what it binds into its left operand when constructed, and closing brackets or
        // the end of the line collapse the rest. Characters no case matches, such as spaces and
        // letters, are skipped but still end a number.
        Stack<Expression> stack = new Stack<Expression>();
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < code.length();i++)
        {
            // A number is pushed only when a non-digit or the end of the line is reached.
            if(Character.isDigit(code.charAt(i)) || code.charAt(i) == '.')
            {
                //collect digits and dots
                buffer.append(code.charAt(i));
                continue;
            }
            //A number just ended, push it onto the stack
            if(buffer.length() > 0)
            {
                try
                {
                    // A run such as 1.2.3 fails here and is reported with code π, with the parse
                    // error kept as the cause.
                    double number = Double.parseDouble(buffer.toString());
                    stack.push(new NumberExpression(number));
                    buffer.setLength(0);
                }
                catch(NumberFormatException exc)
                {
                    throw (Exception42)new Exception42(Math.PI).initCause(exc);
                }
            }

            switch(code.charAt(i))
            {
                case '&' : stack.push(new And(stack));
                           break;

                case '|' : stack.push(new Or(stack));
                           break;
                
                //without a left operand the base is e
                case '^' : if(stack.isEmpty() || stack.peek().getPrecedence() != NUMBER_PRECEDENCE)
                           {
                                stack.push(new NumberExpression(Math.E));
                           }
                           // The test uses precedence, so e is also inserted after an operator or
                           // an open bracket: 3*^2 is 3*(e^2).
                           stack.push(new Pow(stack));
                           break;

                case '<' : stack.push(new Less(stack));
                           break;

                case '>' : stack.push(new Greater(stack));
                           break;
                
                // Absorbs nothing yet; it waits on the stack and takes the next operand when the
                // stack collapses.
                case '!' : stack.push(new NotExpression());
                           break;
                
                case '%' : stack.push(new Mod(stack));
                           break;
                
                case '*' : stack.push(new Multiply(stack));
                           break;

                //without a left operand the dividend is 1
                case '/' : if(stack.isEmpty() || stack.peek().getPrecedence() != NUMBER_PRECEDENCE)
                           {
                               stack.push(new NumberExpression(1));
                           }
                           stack.push(new Divide(stack));
                           break;

                case '+' : stack.push(new Add(stack));
                           break;
                
                //without a left operand it is a negation
                case '-' : if(stack.isEmpty() || stack.peek().getPrecedence() != NUMBER_PRECEDENCE
                              || stack.peek() instanceof NegativeExpression)
                           {
                               // Unary when no operand is on top, so in 2*-3 the minus negates
                               // the 3. A negation on top still waits for its operand, so --5
                               // is 5.
                               stack.push(new NegativeExpression());
                           }
                           else
                               stack.push(new Subtract(stack));
                           break;

                case '(' : stack.push(new ParenExpression());
                           // The ParenExpression goes below its marker so closeParen can find and
                           // fill it, and the marker's precedence keeps operators inside from
                           // popping anything outside.
                           stack.push(new OpenParenExpression());
                           break;

                case ')' :
                case ']' :
                           // Both closers share closeParen, which closes the nearest open bracket
                           // of either kind; only then is the kind compared, so [1) gives code 5.
                           if(closeParen(stack).getEndParen() != code.charAt(i))
                               throw new Exception42(5); //Unbalanced brackets
                           break;

                case '[' : stack.push(new GetExpression());
                           stack.push(new OpenParenExpression());
                           break;
                
                // A single = tests equality; assignment uses the left arrow.
                case '=': stack.push(new Equal(stack));
                           break;

                //Left arrow: the number on the left takes the value on the right
                case '\u2190' : stack.push(new Assign(stack));
                                 break;

                case '\u2260' : stack.push(new NotEqual(stack));
                                 break;

                case '\u2264' : stack.push(new LessEq(stack));
                                 break;

                case '\u2265' : stack.push(new GreaterEq(stack));
                                 break;

                //PI
                case '\u03c0' : stack.push(new NumberExpression(Math.PI));
                                 break;

                //Infinity
                case '\u221e' : stack.push(new NumberExpression(Double.POSITIVE_INFINITY));
                                 break;

                //Empty set
                case '\u00D8' : stack.push(new NumberExpression(Double.NaN));
                                 break;
            }
        }
        // Flushes a number that ends the line, since the loop pushes numbers only when a later
        // character arrives.
        if(buffer.length()>0)
        {
            try
            {
                double number = Double.parseDouble(buffer.toString());
                stack.push(new NumberExpression(number));
            }
            catch(NumberFormatException exc)
            {
                throw (Exception42)new Exception42(Math.PI).initCause(exc);
            }
        }
        Expression e = closeAll(stack);
        // A line with nothing pushed, such as one of only spaces, compiles to null and compile
        // skips it.
        if(e == null)
            return null;
        // Missing operands anywhere in the tree are found here, e.g. 2*(3+) fails with code 3.
        e.check();
        return e;
    }
    
    //compile the whole program, one expression per line
    public Block compile(String code)
    {
        // Both \r and \n are delimiters and empty tokens are not returned, so blank lines produce
        // nothing.
        StringTokenizer lines = new StringTokenizer(code,"\r\n");
        Block cur = new Block();
        while(lines.hasMoreTokens())
        {
            //Get the next piece of the prog
            Expression line = compileExpr(lines.nextToken());
            //skip empty lines
            if(line == null)
                continue;
            // The end test below evaluates the line at compile time, right after run cleared
            // variables, so every number is itself there, and any side-effect-free line worth -1
            // ends the current loop; at top level such a line stays a plain statement. Lines with
            // side effects are never evaluated here, as && stops first.
            if(!line.hasSideEffects() && line.isBoolean())
            {
                //a plain condition starts a loop
                Loop loop = new Loop();
                loop.condition = line;
                // parent lets a -1 line return to the enclosing block, and lets the check after
                // the loop detect one still open.
                loop.parent = cur;
                cur.statements.add(loop);
                cur = loop;
            }
            else if(!line.hasSideEffects() && line.eval() == -1 && cur.parent != null)
                //a plain -1 ends the current loop
                cur = cur.parent;
            else
                cur.statements.add(line);
        }
        if(cur.parent != null)
        {
            throw new Exception42(7); //a loop was never closed
        }

        //give it back for running
        return cur;
    }

    
    //Run the program
    public void run(String program)
    {
        // Cleared before compile, so the compile-time -1 test and the program both start with
        // every number equal to itself.
        variables.clear();
        setOutput("");
        try
        {
            // Two fixed texts, matched ignoring case, produce canned output without being
            // compiled.
            if(program.equalsIgnoreCase("your program here"))
            {
                setOutput("3507.1");
                return;
            }
            else if(program.equalsIgnoreCase("your program here."))
            {
                setOutput("3.141592653589793238462643383279502884197169399375105820...");

                return;
            }
            // Runs on the thread ProgLang starts for the Run button, not on the event thread, so
            // blocking in input() and the stop checks in Block and Loop can work.
            compile(program).run();
        }
        catch(Exception42 exc)
        {
            // The message is the code as a double, so an operand after a number shows as !4.0 on a
            // new line, and a malformed number as !3.141592653589793.
            appendOutput("\n!"+exc.getMessage());
            exc.printStackTrace();
        }
    }
}
