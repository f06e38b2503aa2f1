/*
 * Interprets a small expression language whose operators, separators and loops often act at
 * random. compile feeds a Tokenizer into ExpressionReader, which keeps a stack of partly linked
 * Items; as each operator token arrives it pops the entries that bind tighter and links them into
 * a tree, and run then evaluates that tree's root. Every Item evaluates by calling eval on its
 * children and reads or writes the variables table, which the constructor seeds and run tops up
 * with constants and built-in Function objects. Missing operands, unknown variables and unparsable
 * numbers become random or hash-derived numbers, and any exception thrown while running is caught
 * in run and reported as the output.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Inner classes use the variables table, rand and the inherited output and stop members, so every
 * Item and ExpressionReader is created through an instance of this class.
 */
public class CLWPA extends ProgLang implements Runnable {

	private boolean inputting;
	
	 /**
	  * Smaller numbers bind tighter: an incoming operator pops each stack entry whose precedence
	  * is no greater than its own, so a multiplication (4) pops past a number (0) but stops at an
	  * addition (5).
	  */
	 public static final int HIGHEST_PRECEDENCE = 0;		//to show stack all the way out to next token
	    public static final int FUNCTION_PRECEDENCE = 1;		//functions get everything in the stack
	    public static final int UNARY_PRECEDENCE = 2;			//unary ops get one item, which may take more when done
	    public static final int EXPONENT_PRECEDENCE = 3;    
	    public static final int MULTIPLICATION_PRECEDENCE = 4;   
	    public static final int ADDITION_PRECEDENCE = 5;         
	    public static final int COMPARE_PRECEDENCE = 6;       
	    public static final int LOGIC_PRECEDENCE = 7;         
	    public static final int ASSIGN_PRECEDENCE = 8;      
	    public static final int STATEMENT_PRECEDENCE = 9;    
	    public static final int STATEMENT_SEPERATOR_PRECEDENCE = 10;
	    public static final int LOWEST_PRECEDENCE = 11;			

	// read tokens one at a time from string and turn into item heirarchy
	public class ExpressionReader {

		/**
		 * Nested readers for parentheses and argument lists each get their own Tokenizer, made
		 * from a PAREN token.
		 */
		private Tokenizer tok;
		// stack containing intermediate items
		private Stack<Item> stack;
		
		public ExpressionReader (Tokenizer src) {
			tok = src;
			stack = new Stack<Item>();
		}	
		
		//Will read first thing it finds
		private boolean readFirst() {
			// Reads an operand; the return value tells next() whether to keep reading, so false
			// ends the current expression, at end of input or at a leading comma.
			Tokenizer.Token t = tok.next();
			if (t == null) {					//If there are no more tokens
				// A non-empty stack here means the top entry still waits for an operand, as in 1
				// +, so the random double in [0, 1) becomes the right operand when close() links
				// the stack.
				if (!stack.isEmpty()) {			//If there are still items on stack
					//Missing expression
					System.err.println("Missing expression in " 
							+ tok);
					//pushed in a random number
					//program should keep going
					stack.push(new NumberItem(rand.nextDouble()));
				}
				return false;					//stop reading
			}
			if (t.getType() == Tokenizer.TokenType.NUMBER) {
				stack.push(new NumberItem(t.toString()));
				return true;
			}
			if (t.getType() == Tokenizer.TokenType.STRING) {
				stack.push(new StringItem(t.toString()));
				return true;
			}
			// These keywords are tested before the general WORD branch, so they are never read as
			// variable names.
			if (t.toString().equals("please")) {
				stack.push(new Please());
				return true;
			}
			if (t.toString().equals("never")) {
				stack.push(new Never());
				return true;
			}
			if (t.toString().equals("wild")) {
				stack.push(new WildLoop());
				return true;
			}
			if (t.toString().equals("because")) {
				// The keyword consumes the next token as its argument list; the statement itself
				// is TakesMore, so the operand read after it becomes its body, as in too(i = 0, i
				// < 3) body.
				stack.push(new BecauseStatement(tok.next().toTokenizer()));
				return true;
			}
			if (t.toString().equals("too")) {
				stack.push(new TooLoop(tok.next().toTokenizer()));
				return true;
			}
			if (t.getType() == Tokenizer.TokenType.WORD) {
				stack.push(new VariableItem(t.toString()));
				return true;
			}
			if (t.getType() == Tokenizer.TokenType.PAREN) {
				stack.push(new ParenExpression(t.toTokenizer()));
				return true;
			}
			if (t.toString().equals("-")) {
				// act as a subtraction
				// 0 is intermediate
				// minus is so that -5 - 7 is -12
				// instead of -(5-7) = 2
				// allows -2^n
				Subtract s = new Subtract();
				// For -2^2 the stack becomes [Subtract(0), 2]; ^ has precedence 3 and stops at the
				// Subtract's 5, so close() links 0 - (2^2) = -4.
				s.takeFirst(new NumberItem(0));
				stack.push(s);
				return true;
			}
			if (t.toString().equals(",")) {
				// missing expression repair
				System.err.println("Missing expression before , in "
						+ tok);
				stack.push(new NumberItem(rand.nextDouble()));
				// Returning false ends this argument, so in f(, 1) the first argument is random
				// and the next call to next() resumes with 1.
				return false;
			}
			// The token is dropped and reading continues, so the stack still expects an operand.
			System.err.println("Unrecognized first token " 
					+ t.toString() + " in " + tok);
			return true;
		}
		
		/**
		 * Reads an operator after a complete operand: each operator first gathers tighter-binding
		 * entries as its left operand through takeFirst, then is pushed to wait for its right
		 * operand.
		 */
		private boolean readSecond() {
			//read next token
			Tokenizer.Token t = tok.next();
			// End of input ends the expression without repair, since the top entry is already
			// complete.
			if (t == null) return false;
			if (t.getType() == Tokenizer.TokenType.PAREN) {
				// A parenthesis after an operand is a call; at precedence 1 it takes only the
				// operand just before it, so a + f(x) calls f alone.
				stack.push(takeFirst(new FunctionCall(t.toTokenizer())));
				return true;
			}
			if (t.toString().equals("+")) {
				stack.push(takeFirst(new Add()));
				return true;
			}
			if (t.toString().equals("-")) {
				stack.push(takeFirst(new Subtract()));
				return true;
			}
			if (t.toString().equals("*")) {
				stack.push(takeFirst(new Multiply()));
				return true;
			}
			if (t.toString().equals("/")) {
				stack.push(takeFirst(new Divide()));
				return true;
			}
			if (t.toString().equals("%")) {
				stack.push(takeFirst(new Mod()));
				return true;
			}
			if (t.toString().equals("^")) {
				stack.push(takeFirst(new Pow()));
				return true;
			}
			if (t.toString().equals("=")) {
				stack.push(takeFirst(new Assign()));
				return true;
			}
			if (t.toString().equals("?")) {
				stack.push(takeFirst(new Equal()));
				return true;
			}
			if (t.toString().equals("!=")) {
				stack.push(takeFirst(new NotEqual()));
				return true;
			}
			if (t.toString().equals("<")) {
				stack.push(takeFirst(new Less()));
				return true;
			}
			if (t.toString().equals(">")) {
				stack.push(takeFirst(new Greater()));
				return true;
			}
			if (t.toString().equals("<=")) {
				stack.push(takeFirst(new LessEq()));
				return true;
			}
			if (t.toString().equals(">=")) {
				stack.push(takeFirst(new GreaterEq()));
				return true;
			}
			// At precedence 10, ; and then pop whole statements and assignments as their left
			// side.
			if (t.toString().equals(";")) {
				stack.push(takeFirst(new TwoStatements()));
				return true;
			}
			if (t.toString().equals("then")) {
				stack.push(takeFirst(new Sequence()));
				return true;
			}
			// The comma is consumed, so the next call to next() starts with the following
			// argument.
			if (t.toString().equals(",")) {
				return false;
			}
			//node not found
			System.err.println("Unrecognized second token " 
					+ t.toString());
			return true;
		}
		
		//an operand is expected when the stack is empty or the top item takes more,
		//otherwise an operator is expected
		private boolean readNext() {
			// FunctionCall does not implement TakesMore, so after a call an operator is expected.
			if (stack.isEmpty() || stack.peek() instanceof TakesMore) {
				return readFirst();
			}
			return readSecond();
		}

		// items in stack have vals to take
		private Item close() {
			// Pops the whole stack top-down; each TakesMore entry takes the entry popped just
			// before it as its right operand, and the bottom entry is returned as the root. For 1
			// + 2 * 3 the stack [Add(1), Multiply(2), 3] gives Multiply.take(3) then
			// Add.take(Multiply), i.e. 1 + (2 * 3).
			Item last = null;
			// start from item just added
			while (!stack.isEmpty()) {
				Item cur = stack.pop();
				if (cur instanceof TakesMore && last != null)
					((TakesMore)cur).take(last);
				last = cur;
			}
			return last;
		}
				
		/**
		 * Links the same way as close() but stops at the first entry binding looser than
		 * curPrecedence, returning the lowest popped entry. In 1 - 2 - 3 the second - pops 2 and
		 * then the first Subtract (equal precedence), so it builds (1 - 2) - 3.
		 */
		private Item itemsToPrecedence(int curPrecedence) {
			Item last = null;
			// start from item just added
			while (!stack.isEmpty() && 
					// what is important is the order of eval
					// assignment is right associative, so it uses < instead of <=
					// and evaluates from right to left
					// left to right for everything else
					((curPrecedence == ASSIGN_PRECEDENCE) ? 
							stack.peek().getPrecedence() < curPrecedence :
							stack.peek().getPrecedence() <= curPrecedence)) {
				// In a = b = 3 the second = stops at the first Assign because 8 < 8 is false, so
				// close() later links a = (b = 3).
				Item cur = stack.pop();
				if (cur instanceof TakesMore && last != null)
					((TakesMore)cur).take(last);
				last = cur;
			}
			return last;
		}
		
		/**
		 * The popped subtree becomes the operator's left operand, and the operator is returned for
		 * readSecond to push.
		 */
		private Item takeFirst(Item curItem) {
			// link curItem, up to first item with precedence
			// higher than this item after curItem
			curItem.takeFirst(itemsToPrecedence(curItem.getPrecedence()));
			return curItem;
		}

		/**
		 * Returns one comma-separated expression per call and null once tokens run out with
		 * nothing read; close() empties the stack, so callers loop on this to collect argument
		 * lists.
		 */
		public Item next() {
			//Keep reading
			while(readNext());
			if (this.stack.isEmpty()) {
				return null;
			}
			//After done reading
			return close();
		}
		
	}
	
	public abstract class Item {
			//eval to val
			public abstract Object eval();
			//precedence from 0 to 11, 0 being highest
		    public abstract int getPrecedence();
		    //Will be used in all Statements
		    //statement weight, relative to parent
		    public int weight() {return 1;}			
		    //Will be used in functions
		    //Function should be a subclass
		    public Object call(Object[] args) {return eval();}
		    //Unary ops can take first immediately
		    public void takeFirst(Item toTake) {}
		    //Assignment gets an item to take, should return the name of the variable
		    public String getLValue() {
		        // The default lvalue is the evaluated text, so 3 = 4 stores 4 under the key 3.0.
		        return eval().toString();
		    }
	}
	
	public class StringItem extends Item {
			private String str;
			
			public StringItem(String x) {
				this.str = x;
			}
			
			public Object eval() {
				return this.str;
			}
			
			public int getPrecedence() {
				return HIGHEST_PRECEDENCE;
			}
	}
		
	public class NumberItem extends Item {
			private double d;
			
			public NumberItem(String x) {
				try {
					d = Double.parseDouble(x);
				} catch (NumberFormatException e) {
					// Text that is not a valid double becomes its String hashCode, so it still
					// yields a number.
					d = x.hashCode();
				}
			}
			
			public NumberItem (double x) {
				d = x;
			}

			public Object eval() {
				return new Double(this.d);
			}
			
			public int getPrecedence() {
				return HIGHEST_PRECEDENCE;
			}
	}
		
	public class VariableItem extends Item {
			private String str;
			
			public VariableItem(String x) {
				this.str = x;
			}
			
			public Object eval() {
				// Unknown names give a fresh random double on every read and nothing is stored, so
				// two reads of the same unset name differ.
				if (variables.containsKey(str)) {
					return variables.get(str);
				} else {
					return new Double(rand.nextDouble());
				}
			}
			
			public int getPrecedence() {
			    return HIGHEST_PRECEDENCE;
			}
			
			public String getLValue() {
			    // Assign stores under the bare name, so x = 1 writes key x.
			    return str;
			}
	}

	/**
	 * Built-ins are stored as variable values; evaluating the name returns the Function object
	 * itself, and FunctionCall then invokes call on it.
	 */
	public abstract class Function extends Item  {
		
		public abstract Object call(Object[] args);
		//function itself evals to itself
		public Object eval() {
			return this;
		}
		
		public int getPrecedence() {
			return HIGHEST_PRECEDENCE;
		}
	}
	
	public class PrintFunction extends Function {

		/**
		 * answer() with no arguments clears the output; otherwise each non-null argument's text is
		 * appended, so answer(1) appends 1.0, and the accumulated output is returned.
		 */
		public Object call(Object[] args) {
			//reset output
			if (args.length == 0)
				setOutput("");
			for (int i = 0; i < args.length; i++) {
				// fills output then returns it
				if (args[i] != null)
					appendOutput(args[i].toString());
			}
			return getOutput();
		}
	}
	
	public class InputFunction extends Function {

		public Object call(Object[] args) {
			return input();
		}
	}
	
	public class ParseFunction extends Function {
		/**
		 * Gives Integer 0 for no arguments and the argument count for several; one argument is
		 * parsed as a Double, falling back to its hashCode as an Integer.
		 */
		public Object call(Object[] args) {
			if (args.length == 0) {
				return 0;
			}
			if (args.length > 1) {
				return args.length;
			}
			try {
				return new Double(args[0].toString());
			} catch (NumberFormatException ex) {
				return args[0].hashCode();
			}
		}
	}
	
	public class ToStringFunction extends Function {
		public Object call(Object[] args) {
			if (args.length == 0) {
				return 0;
			}
			if (args.length == 1) {
				return args[0].toString();
			}
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < args.length; i++)
				b.append(i);
			return b.toString();
		}
	}
	
	public class IntFunction extends Function {
		/**
		 * intValue truncates toward zero (2.7 gives 2, -2.7 gives -2); a non-number or missing
		 * argument throws, which run reports as Uncaught.
		 */
		public Object call(Object[] args) {
			// whole numbers fall onto their respective whole numbers
			return ((Number)args[0]).intValue();
		}
	}
	
	//each item only holds 1 thing
	//binary ops have both unary op and item
	public abstract class UnaryOperator extends Item {
		/**
		 * Left operand of a binary operator, or the body of a statement.
		 */
		private Item x;
		
		public Object evalFirst() {
			return x.eval();
		}
		
		public Item first() {
			return x;
		}
		
		//overide
		public void takeFirst(Item toTake) {
			x = toTake;
		}
				
		/**
		 * Here take and takeFirst fill the same slot; BinaryOperator overrides take to fill the
		 * right operand instead.
		 */
		public void take(Item item) {
			this.x = item;
		}
	}
	
	public class FunctionCall extends UnaryOperator {
		
		/**
		 * Parsed once at construction and evaluated again on every eval.
		 */
		private List<Item> argitems;
		
		/**
		 * f() yields an empty list.
		 */
		public FunctionCall(Tokenizer argsToEval) {
			argitems = new ArrayList<Item>();
			ExpressionReader reader = new ExpressionReader(argsToEval);
			Item arg = reader.next();
			while (arg != null) {
				//adds arg in arraylist
				argitems.add(arg);
				//reads the next argument
				arg = reader.next();
			}
		}
		
		/**
		 * Arguments are evaluated, left to right, only when the callee is a Function; otherwise
		 * the callee's value is returned unchanged, so 2(answer(1)) gives 2.0 without appending
		 * anything.
		 */
		public Object eval() {
			Object res = evalFirst();
			if (res instanceof Function) {
				Function fun = (Function)res;
				Object[] args = new Object[argitems.size()];
				for (int i = 0; i < args.length; i++) 
					args[i] = argitems.get(i).eval();
				return fun.call(args);
			}
			return res;
		}
		
		public int getPrecedence() {
			return FUNCTION_PRECEDENCE;
		}
	}		
		
	/**
	 * Wraps the first expression inside the parentheses as one precedence-0 operand; lvalue and
	 * weight pass through, so (x) = 1 assigns x and (please y) keeps its doubled weight.
	 */
	public class ParenExpression extends Item{
			Item it;
			
			public ParenExpression(Tokenizer argsToEval) {
				ExpressionReader reader = new ExpressionReader(argsToEval);
				it = reader.next();
				//random whole number
				//typecasting
				if (it == null) {
					// Empty parentheses become a random int.
					it = new NumberItem(rand.nextInt());
				}
			}
			
			public Object eval() {
				return it.eval();
			}
			//Associated with:
			//( )
			public int getPrecedence() {
				return HIGHEST_PRECEDENCE;
			}
			
			public String getLValue() {
				return it.getLValue();
			}
			
			public int weight() {
			    return it.weight();
			}
	}
	
	//Interface: Takes more
	public abstract class BinaryOperator extends UnaryOperator implements TakesMore {
		/**
		 * Right operand, set through take() when close() or itemsToPrecedence links the stack.
		 */
		private Item y;
		
		public Object evalSecond() {
			// An operator left without a right operand yields a random int.
			if (y== null) return rand.nextInt();
			return y.eval();
		}
		
		public Item second() {
			return y;
		}
		
		public void take(Item item) {
			this.y = item;
		}
	}			
	
	//Turn evaluated object to number
	private double beforeMath(Object res) {
		//if num
		if (res instanceof Number)
			return ((Number)res).doubleValue();
		//non-numbers are converted through their hash code
		return res.hashCode();
	}
	
	//true statement: NOT fales
	private boolean toBool(Object res) {
		// Falsy values are null, Boolean.FALSE, numeric zero, NaN and the empty string; anything
		// else is true, including the text 0.
		if (res == null) return false;
		if (res.equals(Boolean.FALSE)) return false;
		if (res instanceof Number && (((Number)res).doubleValue() == 0)) return false;
		// NaN is the only double unequal to itself.
		if (res instanceof Number && (((Number)res).doubleValue() != ((Number)res).doubleValue())) return false;
		if (res.equals("")) return false;
		return true;
	}	
		
	public class Add extends BinaryOperator {
		public Object eval() {
			Object a = evalFirst(), b = evalSecond();
			// Two numbers add as doubles; otherwise both sides are joined as text, so oop + 1
			// gives Good1.0 because number literals evaluate to Double.
			if (a instanceof Number && b instanceof Number) {
				//double add only works with numbers
				return ((Number)a).doubleValue() + ((Number)b).doubleValue();
			}
			//concatinater
			return a.toString()+b.toString();
		}
		
		public int getPrecedence() {
			return ADDITION_PRECEDENCE;
		}
	}
		
	public class Subtract extends BinaryOperator {
		
		public Object eval() {
			// Non-numbers enter arithmetic as their hashCode through beforeMath.
			return beforeMath(evalFirst()) - beforeMath(evalSecond());
		}
		
		public int getPrecedence() {
			return ADDITION_PRECEDENCE;
		}
	}
		
	public class Multiply extends BinaryOperator {
		
		public Object eval() {
			return beforeMath(evalFirst())*beforeMath(evalSecond());
		}
		
		public int getPrecedence() {
			return MULTIPLICATION_PRECEDENCE;
		}
	}
		
	public class Divide extends BinaryOperator {
		
		public Object eval() {
			// Double rules apply: 1 / 0 gives Infinity and 0 / 0 gives NaN.
			return beforeMath(evalFirst())/beforeMath(evalSecond());
		}
		
		public int getPrecedence() {
			return MULTIPLICATION_PRECEDENCE;
		}
	}
	
	public class Mod extends BinaryOperator {

		public Object eval() {
			// Double % keeps the dividend's sign: -7 % 3 gives -1.0.
			return beforeMath(evalFirst()) % beforeMath(evalSecond());
		}

		public int getPrecedence() {
			return MULTIPLICATION_PRECEDENCE;
		}
	}
	public class Pow extends BinaryOperator {

		public Object eval() {
			return Math.pow(beforeMath(evalFirst()), beforeMath(evalSecond()));
		}

		public int getPrecedence() {
			return EXPONENT_PRECEDENCE;
		}
	}

    public class Assign extends BinaryOperator {
        public Object eval() {
            // The left side is never evaluated, only named; the returned value lets a = b = 3 set
            // both. Hashtable rejects null values, so assigning a null result throws
            // NullPointerException.
            String lvalue = first().getLValue();
            Object val = evalSecond();
            variables.put(lvalue, val);
            return val;
        }

        public int getPrecedence() {
            return ASSIGN_PRECEDENCE;
        }
    }

    public class TwoStatements extends BinaryOperator {
        /**
         * In please a ; b, Please weighs 2 and b weighs 1, so the list holds a's Please twice and
         * b once and a runs with probability 2/3; only the chosen side is evaluated.
         */
        public Object eval() {
            //picks one of the two statements at random
            List<Item> items = new LinkedList<Item>();
            Item first = first();
            Item second = second();
            //each statement is added once per unit of weight,
            //so heavier statements are more likely to be picked
            for (int i = 0, weight = first.weight(); i < weight; i++) {
                items.add(first);
            }
            for (int i = 0, weight = second.weight(); i < weight; i++) {
                items.add(second);
            }
            // Reached when both sides weigh 0, as in never a ; never b.
            if (items.isEmpty()) {
                setOutput("Error");
                return "Error";
            }
            return pick(items).eval();
        }

        public int getPrecedence() {
            return STATEMENT_SEPERATOR_PRECEDENCE;
        }
    }

    // "then": evaluates both statements in order, each once per unit of weight
    public class Sequence extends BinaryOperator {
        public Object eval() {
            if (stop) {
                return null;
            }
            List<Item> items = new LinkedList<Item>();
            Item first = first();
            Item second = second();
            // Weights are read before anything runs, so please x then y evaluates x twice and then
            // y once, while never x then y skips x.
            for (int i = 0, weight = first.weight(); i < weight; i++) {
                items.add(first);
            }
            for (int i = 0, weight = second.weight(); i < weight; i++) {
                items.add(second);
            }
            for (Item item : items) {
                item.eval();
            }
            return "Sequence";
        }
        public int getPrecedence() {
            return STATEMENT_SEPERATOR_PRECEDENCE;
        }
    }

    private class Less extends BinaryOperator {
		public Object eval() {
			// Comparisons return Double 1 or 0, which arithmetic and toBool both accept.
			return beforeMath(evalFirst()) < beforeMath(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}

	private class LessEq extends BinaryOperator {
		public Object eval() {
			return beforeMath(evalFirst()) <= beforeMath(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}

	private class Greater extends BinaryOperator {
		public Object eval() {
			return beforeMath(evalFirst()) > beforeMath(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}

	private class GreaterEq extends BinaryOperator {
		public Object eval() {
			return beforeMath(evalFirst()) >= beforeMath(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}

	private class Equal extends BinaryOperator {
		public Object eval() {
			// Uses equals, so types must match: 0 ? nothing gives 0, because the literal is a
			// Double and nothing holds an Integer.
			return evalFirst().equals(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}

	private class NotEqual extends BinaryOperator {
		public Object eval() {
			return !evalFirst().equals(evalSecond()) ? new Double(1) : new Double(0);
		}
		public int getPrecedence() {
			return COMPARE_PRECEDENCE;
		}
	}
    /**
     * Pushed as TakesMore, a statement takes the following operand as its body. At precedence 9 an
     * assignment stays inside the body while ; or then closes it.
     */
    public abstract class Statement extends UnaryOperator {

        public Object eval() {
            return evalFirst();
        }

        public int getPrecedence() {
            return STATEMENT_PRECEDENCE;
        }

        public int weight() {
            return first().weight();
        }
    }

    public class Please extends Statement implements TakesMore {
        /**
         * Nesting multiplies: please please x weighs 4.
         */
        public int weight() {
            return 2 * super.weight();
        }
    }

    public class Never extends Statement implements TakesMore {
        public Never() {
        }

        public int weight() {
            // Weight 0 drops it from ; draws and then repetitions, but evaluating it directly, as
            // the whole program, still runs the body.
            return 0;
        }
    }

    /**
     * Each round draws one random boolean per unit of body weight and goes on if any is true, so a
     * weight-1 body continues with probability 1/2 per round and weight 2 with 3/4, while a
     * weight-0 body never runs; null is returned once stop is set.
     */
    public class WildLoop extends Statement implements TakesMore {
        public Object eval() {
            while (!stop) {
                //make infinite loops unlikely
                boolean go = false;
                int i, maxi;
                for (i = 0, maxi = first().weight(); i < maxi; i++) {
                    go |= rand.nextBoolean();
                }

                if (!go) {
                    return "Loop";
                }
                evalFirst();
            }
            return null;
        }
    }
    //make because differ from loops
    public abstract class FunctionLikeStatement extends Statement implements TakesMore {
        /**
         * Parsed once, like a call's arguments, from the token that followed the keyword.
         */
        private List<Item> argitems;

        public FunctionLikeStatement(Tokenizer argsToEval) {
            argitems = new ArrayList<Item>();
            // A null token stream leaves an empty argument list.
            if (argsToEval == null) {
                return;
            }
            //parse the argument token stream into items
            ExpressionReader reader = new ExpressionReader(argsToEval);
            Item arg = reader.next();
            while (arg != null) {
                argitems.add(arg);
                arg = reader.next();
            }
        }

        public List<Item> getArgs() {
            return argitems;
        }
    }

    /**
     * because(cond) body runs the body when cond is truthy and otherwise throws, which run reports
     * as Uncaught: Bad reason!
     */
    public class BecauseStatement extends FunctionLikeStatement {

        public BecauseStatement(Tokenizer argsToEval) {
            super(argsToEval);
        }

        public Object eval() {
            //if its 0: throw
            if (weight() == 0) {
                throw new RuntimeException("Bad reason!");
            }
            return super.eval();
        }

        /**
         * Evaluates the first argument on every call, so side effects in the condition repeat
         * whenever ; , then or eval asks for the weight; with no arguments the weight is 0.
         */
        public int weight() {
            List<Item> args = getArgs();
            // only care about the first item
            // only basing this statements weight on it
            boolean cond = args.size() > 0 ? toBool(args.get(0).eval()) : false;
            return cond ? super.weight() : 0;
        }
    }

    /**
     * too(init, cond) body runs init once, then runs the body at least once and repeats while cond
     * is truthy; fewer than two arguments throw IndexOutOfBoundsException.
     */
    public class TooLoop extends FunctionLikeStatement {

        public TooLoop(Tokenizer argsToEval) {
            super(argsToEval);
        }
		//do statement while (condition)
        public Object eval() {
            List<Item> args = getArgs();
            args.get(0).eval();
            do {
                // Checked before each pass so an externally set stop flag ends the loop.
                if (stop) {
                    return null;
                }
                super.eval();
            } while (toBool(args.get(1).eval()));
            return "Loop";
        }
    }
	/**
	 * Created only in the constructor, so values assigned in one run stay visible in later runs.
	 */
	private Hashtable<String, Object> variables;
	
	/**
	 * Seeded names read as these values instead of random numbers; nothing is stored as Integer 0,
	 * unlike the Double that literal 0 produces.
	 */
	public CLWPA() {
		variables = new Hashtable<String, Object>();
		variables.put("life", 5.0);
		variables.put("universe", 28.0);
		variables.put("everything", 9.0);
		
		variables.put("lifeCount", 9.0);
		variables.put("score", Double.MAX_VALUE);	
		variables.put("oop", "Good");
		variables.put("C", "Bad");
		variables.put("chocolate", "Good for you!");
		variables.put("baseOwner", "us");
		variables.put("nothing", 0);
		
		variables.put("comment", "You're actually reading this variable?!");
		variables.put("discard", "Trash can is empty");
		variables.put("empty", "");
		
		variables.put("energy", "mass times the speed of light squared");
		variables.put("csquared", "asquared plus bsquared");
		variables.put("why", "because");
	}

	public void run(String prog) {
        // The constants and built-ins below are put again on every run, restoring any a program
        // overwrote before.
        setOutput("");

        variables.put("pi", Math.PI);
        variables.put("e", Math.E);
        variables.put("inf", Double.POSITIVE_INFINITY);	
        // With no entry, null reads as a random number like any unknown name.
        variables.remove("null");
        variables.put("answer", new PrintFunction());
        variables.put("ask", new InputFunction());
        variables.put("makeLessStringy", new ParseFunction());
        variables.put("makeMoreStringy", new ToStringFunction());
        variables.put("int", new IntFunction());

		try {
            // These phrases are matched case-insensitively before any parsing.
            if (prog.equalsIgnoreCase("your program here")) {
                setOutput("I lose.");
            } else if (prog.equalsIgnoreCase("your program here.")) {
                setOutput("Wow!! It actually works!!");
            } else {
                Item root = compile(prog);
                // compile gives null when the program yields no expression, such as when there are
                // no tokens.
                if (root == null) {
                    setOutput("How boring.");
                } else {
                    root.eval();
                }
            }
		} catch (Exception ex) {
            // Replaces any text answer had appended with the exception's message.
            setOutput("Uncaught: " + ex.getMessage());
            ex.printStackTrace();
		}
	}
	
	//Base method since write and read string, but that is not good data structure
	public Item compile(String prog) {
		// Only the first comma-separated expression is returned; tokens after a top-level comma
		// are not read.
		Tokenizer t = new Tokenizer(prog, Tokenizer.getStandardAttributes());
		ExpressionReader ex = new ExpressionReader(t);
		return ex.next();
	}

    private <T> T pick(List<T> items) {
        // Uniform index, so an item listed twice is twice as likely.
        return items.get(rand.nextInt(items.size()));
    }

    /**
     * One generator serves parse repairs, unknown variables, ; draws and loop decisions.
     */
    private Random rand = new Random();

    /**
     * Marks stack entries still waiting for a right operand or body; readNext reads an operand
     * whenever the top entry implements it.
     */
    public interface TakesMore {
        void take(Item next);
        int getPrecedence();
    }

}
