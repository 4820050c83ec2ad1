package org.obsara.evaluator;

import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class MScriptResolver {

    // instructions
    protected static final int NONE = 0;
    protected static final int DOIF = 1;
    protected static final int DOELSEIF = 2;
    protected static final int DOELSE = 3;
    protected static final int DOEND = 4;

    // blanks used to strip the indentation of nested @do blocks
    private static final String SPACE = "                                                                                                                                                                                                                                                                              ";

    private MMSymbolResolver sr = null;
    private String str = null;
    private StringBuffer line = new StringBuffer(100);

    private int spos = -1;
    private int nlpos = -1;
    private IgnoreStack igst;

    private boolean eos = false;

    private boolean hasMScript = false;
    private int sssPos = 0;
    private String func = null;
    private String params = null;
    private boolean exit = false;

    private char dlm;
    private char[] bracebuffer = new char[20];
    private int braceindex = -1;
    private char quote = ' '; // current quotation mark, if a quote is open, single or double
    private boolean onefound = false;

    private StringBuffer nextStat = new StringBuffer(200);
    private boolean sqlInjectionCheck = false;

    private boolean preProcessed = false;

    public MScriptResolver(String str, MMSymbolResolver sr) {
        this.str = str;
        this.sr = sr;
    }

    public MScriptResolver(String str, MMSymbolResolver sr, char dlm) {
        this.str = str;
        this.sr = sr;
        this.dlm = dlm;
    }

    private void preProcess() throws EvaluationException {
        if (preProcessed) return;
        preProcessed = true;
        int x =  str.indexOf("@resolve(");
        if (x > -1) {
            String s = str;
            int spos_ = 0,epos_;
            StringBuffer buf = new StringBuffer(s.length() * 10);
            for (; x > -1; x = str.indexOf("@resolve(",epos_)) {
                buf.append(s.substring(spos_,x));
                epos_ = StringParser.locateChar(s,x + 9,')');
                if (epos_ == -1) {
                    return;
                }
                String sym = s.substring(x + 9,epos_);
                String value = "";
                Expression expr = new Expression(sym);
                try {
                    sr.bypassRIE = true;
                    sr.clearUISigns = true;
                    value = expr.eval(sr);
                } finally {
                    sr.bypassRIE = false;
                }
                buf.append(value);
                spos_ = epos_ + 1;
            }
            buf.append(str.substring(spos_));
            str  = buf.toString();
        }
    }

    public void setDoubleBackSlashes(boolean value) {
        if (sr != null) {
            sr.setDoubleBackSlashes(value);
        }
    }

    public void setSqlInjectionCheck(boolean value) {
        sqlInjectionCheck = value;
    }

    public String nextStatement() throws MScriptException {
        try {
            preProcess();
        } catch (EvaluationException ex) {
            throw new MScriptException("MSCRIPT_ERROR_SCRIPT_SYNTAX_ERROR",new String[] {str},ex);
        }
        String result = _nextStatement();
        return (result == null || result.length() == 0) ? null : result;
    }

    public String resolve() throws MScriptException {
        try {
            preProcess();
        } catch (EvaluationException ex) {
            throw new MScriptException("MSCRIPT_ERROR_SCRIPT_SYNTAX_ERROR",new String[] {str},ex);
        }
        return _resolve();
    }

    public static boolean isSymbol(String s) {
        return EvalUtils.isSymbol(s);
    }

    public static String getConstant(String str) throws InvalidEntityException {
        return EvalUtils.getConstant(str);
    }

    private void nextLine(boolean join) {
        if (spos >= str.length()) {
            eos = true;
            return;
        }
        int i;
        if (spos == 0 && nlpos != -1) {
            i = nlpos;
        } else {
            i = str.indexOf('\n',spos);
        }
        if (i == -1) {
            i = str.length();
        }
        String s = str.substring(spos,i);
        spos = i + 1;
        int rempos = s.indexOf("@//");
        if (rempos > -1) {
            s  = s.substring(0,rempos);
        }
        if (!join) {
            line.setLength(0);
        }
        line.append(s);
    }

    public int locateClosingParanthesis(int i) {
        char cc,quo;
        char[] bracebuf = new char[20];
        int bi = -1;
        char ch;
        quo = ' ';
        while(!eos) {
            if (i >= line.length()) {
                nextLine(true);
            }
            for (; i < line.length(); i++) {
                cc = line.charAt(i);
                ch = ' ';
                if (cc == ')' && quo == ' ' && bi == -1) {
                    return i;
                }
                if (quo == ' ') {
                    if (cc == '\'' || cc == '"') {
                        quo = cc;
                    }
                } else {
                    if (quo == cc) {
                        quo = ' ';
                    }
                }
                if (quo == ' ') {
                    if (cc == '(') {
                        ch = ')';
                    } else if (cc == '[') {
                        ch = ']';
                    } else if (cc == '{') {
                        ch = '}';
                    } else if (bi > -1 && cc == bracebuf[bi]) {
                        bi--;
                    }
                }
                if (ch != ' ') {
                    bracebuf[++bi] = ch;
                    ch = ' ';
                }
            }
        }
        return -1;
    }

    private int locateStatementDelimiter(String buffer, int i) {
        if (i > buffer.length()) {
            return -1;
        }
        char cc, ch;
        for (; i < buffer.length(); i++) {
            cc = buffer.charAt(i);
            ch = ' ';
            if (onefound && cc == dlm && quote == ' ' && braceindex == -1) {
                return i;
            }
            if (cc != ' ') {
                onefound = true;
            }
            if (quote == ' ') {
                if (cc == '\'' || cc == '"') {
                    quote = cc;
                }
            } else {
                if (quote == cc) {
                    quote = ' ';
                }
            }
            if (quote == ' ') {
                if (cc == '(') {
                    ch = ')';
                } else if (cc == '[') {
                    ch = ']';
                } else if (cc == '{') {
                    ch = '}';
                } else if (braceindex > -1 && cc == bracebuffer[braceindex]) {
                    braceindex--;
                }
            }
            if (ch != ' ') {
                bracebuffer[++braceindex] = ch;
                ch = ' ';
            }
        }
        if (dlm == ' ' && onefound && quote == ' ' && braceindex == -1) {
            return i;
        }
        return -1;
    }

    private String trimDlm(String s) {
        if (s.length() == 0) {
            return s;
        }
        int j,lpos = s.length() - 1;
        for (j = lpos; j > -1; j--) {
            char c = s.charAt(j);
            if (c != ' ' && c != dlm) {
                break;
            }
        }
        return (j == lpos) ? s : s.substring(0,j + 1);
    }

    private String _nextStatement() throws MScriptException {
        if (eos) {
            return null;
        }
        if (spos == -1) {
            spos = 0;
            if (str == null || str.length() == 0) {
                eos = true;
                return null;
            }
            hasMScript = str.indexOf('@') > -1;
            if (hasMScript && str.indexOf("") > -1) {
                igst = new IgnoreStack(20);
            }
            if (str.indexOf('\n') == -1) {
                nextLine(false);
                boolean rol = resolveOneLine(igst);
                eos = true;
                return rol ? trimDlm(line.toString()) : "";
            }
        }
        nextStat.setLength(0);
        boolean first = true;
        braceindex = -1;
        quote = ' ';
        onefound = (dlm != ' ');
        int j;
        boolean rol = true;
        if (sssPos == 0) {
            nextLine(false);
        }
        while (!eos) {
            try {
                if (sssPos == 0) {
                    rol = resolveOneLine(igst);
                }
            } catch (MScriptException mse) {
                throw new MScriptException("MSCRIPT_ERROR_SCRIPT_SYNTAX_ERROR",new String[] {line + ""},mse);
            }
            if (rol) {
                String lne = line.toString();
                int ind = (igst == null) ? 0 : igst.getIndent();
                if (ind > 0 && lne.startsWith(SPACE.substring(0,ind))) {
                    lne = lne.substring(ind);
                }
                int before_len = lne.length();
                lne = XString.replace(lne,"","");
                boolean skip = lne.length() == ind && (before_len != ind) && lne.trim().length() == 0;
                if (!skip) {
                    if (!first) {
                        nextStat.append('\n');
                    }
                    first = false;
                    if (dlm != '\n') {
                        j = locateStatementDelimiter(lne,sssPos);
                        if (j > -1) {
                            String s = lne.substring(sssPos,j).trim();
                            nextStat.append(s);
                            sssPos = j + 1;
                            while (sssPos < lne.length() && lne.charAt(sssPos) == ' ') {
                                sssPos++;
                            }
                            if (sssPos >= lne.length()) {
                                sssPos = 0;
                            }
                            return nextStat.toString().trim();
                        } else {
                            nextStat.append(lne.substring(sssPos));
                            sssPos = 0;
                        }
                    } else {
                        String result = lne.trim();
                        if (result.length() > 0) {
                            return result;
                        }
                    }
                }
            }
            nextLine(false);
        }
        return nextStat.toString().trim();
    }

    private String _resolve() throws MScriptException {
        if (str == null || str.length() == 0) {
            return "";
        }
        if (str.indexOf('@') == -1) {
            return str;
        }
        spos = 0;
        eos = false;
        if (str.indexOf('\n') == -1) {
            nextLine(false);
            boolean rol = resolveOneLine(igst);
            if (rol && line != null) {
                return line.toString();
            } else {
                return "";
            }
        } else {
            IgnoreStack ist = new IgnoreStack(20);
            StringBuffer result = new StringBuffer(str.length() * 2);
            boolean first = true;
            boolean rol = false;
            nextLine(false);
            while (!eos) {
                try {
                    rol = resolveOneLine(ist);
                } catch (MScriptException mse) {
                    throw new MScriptException("MSCRIPT_ERROR_SCRIPT_SYNTAX_ERROR",new String[] {line + ""},mse);
                }
                if (rol) {
                    String lne = line.toString();
                    int ind = ist.getIndent();
                    if (ind > 0 && lne.regionMatches(0,SPACE,0,ind)) {
                        lne = lne.substring(ind);
                    }
                    int before_len = lne.length();
                    lne = XString.replace(lne,"","");
                    boolean skip = lne.length() == ind && (before_len != ind) && lne.trim().length() == 0;
                    if (!skip) {
                        if (!first) {
                            result.append('\n');
                        }
                        first = false;
                        result.append(lne);
                        if (exit) {
                            break;
                        }
                    }
                }
                nextLine(false);
            }
            return result.toString();
        }
    }

    private int parseFuncAndParms(int i) throws MScriptException {
        int j;
        char c;
        int result = -1;
        func = null;
        params = "";
        for (j = i + 1; j < line.length(); j++) {
            c = line.charAt(j);
            if (c == '(') {
                func = line.substring(i + 1,j);
                j++;
                result = locateClosingParanthesis(j);
                if (result == -1) {
                    throw new MScriptException("MSCRIPT_ERROR_MISSING_CLOSING_PARANTHESIS",new String[] {func},null);
                } else {
                    params = line.substring(j,result++);
                }
                break;
            } else if ("".indexOf(c) > -1) {
                break;
            }
        }
        return result;
    }

    private int doPos() {
        int j;
        String f;
        for (int i = line.indexOf(""); i > -1 && i < line.length(); i = line.indexOf("",i + 3)) {
            for (j = i + 3; j < line.length(); j++) {
                if (line.charAt(j) == '(') {
                    f = line.substring(i,j);
                    if (f.equals("@doif") || f.equals("@doelse") || f.equals("@doend") || f.equals("@doelseif")) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private boolean isDoFunc() {
        return (func.length() > 3 && func.charAt(0) == 'd' && func.charAt(1) == 'o' &&
                (func.equals("doif") || func.equals("doelse") || func.equals("doend") || func.equals("doelseif")));
    }

    private int lastIndexOf(char c) {
        for (int i = line.length() - 1; i > -1; i--) {
            if (line.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private int lastIndexOf(char c, int pos) {
        for (int i = pos; i > -1; i--) {
            if (line.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private boolean withinQuotes(StringBuffer s, int start) {
        boolean inquote = false;
        for (int i = 0; i < start; i++) {
            if (s.charAt(i) == '\'') {
                inquote = !inquote;
            }
        }
        return inquote;
    }

    private static boolean isNumberResolving(StringBuffer s, int start) {
        boolean inq;
        char c;
        char C;
        outer: for (int i = start; i > -1; i--) {
            c = s.charAt(i);
            if (c == ' ') {
                continue;
            }
            if ("".indexOf(c) > -1) {
                if (c == '(') {
                    inq = false;
                    for (int j = i; j > -1; j--) {
                        c = s.charAt(j);
                        if (c == '\'') {
                            inq = !inq;
                        } else if (!inq) {
                            if (c == '@') {
                                int x;
                                for (x = j + 1; x <= i; x++) {
                                    C = s.charAt(x);
                                    if (C == '(') {
                                        return false;
                                    }
                                    if (C != '.' && !Character.isLetterOrDigit(C)) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
            break outer;
        }
        return false;
    }

    private static void checkValidResolving(String s) throws MScriptException {
        s = s.trim();
        char c;
        int dotc = 0;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '.') {
                dotc++;
            }
            if ((c == '-' && i == 0) || (c == '+' && i == 0) || (c == '.' && dotc == 1) || Character.isLetterOrDigit(c)) {
                continue;
            } else {
                throw new MScriptException("SUSPICIOUS_VALUE_RESOLUTION",new String[] {s},null);
            }
        }
    }

    private boolean resolveOneLine(IgnoreStack ist) throws MScriptException {
        boolean ignoreFunctions = false;
        int i = lastIndexOf('@');
        int k;
        int dopos = -1;
        if (ist != null && i > -1) {
            dopos = doPos();
        }
        if (ist != null && ist.peekIgnore()) {
            if (dopos == -1) {
                return false;
            }
            ignoreFunctions = true;
        }
        if (i == -1) {
            return true;
        }
        StringBuffer s = line;
        int ix;
        for (; i > -1; i = lastIndexOf('@',ix - 1)) {
            if (!ignoreFunctions) {
                k = parseFuncAndParms(i);
                if (func != null) {
                    String funcResult= "";
                    try {
                        if (func.equals("exit")) {
                            s.replace(i,k,"");
                            exit = true;
                            eos = true;
                            return true;
                        } else {
                            if (!isDoFunc()) {

                                boolean simple = false;
                                String exprStr = null;
                                if (sqlInjectionCheck && withinQuotes(s,i)) {
                                    sr.setDisableQSpecifier(true);
                                }
                                if (func.equals("")) {
                                    if (EvalUtils.looksLikeSymbol(params)) {
                                        simple = true;
                                        funcResult = sr.getValue(params);
                                    } else {
                                        exprStr = params;
                                    }
                                } else {
                                    exprStr = func + "(" + params + ")";
                                }

                                if (!simple) {
                                    Expression expr = new Expression(exprStr);
                                    try {
                                        sr.bypassRIE = true;
                                        sr.clearUISigns = true;
                                        funcResult = expr.eval(sr);
                                    } finally {
                                        sr.bypassRIE = false;
                                    }
                                }
                                if (sr.getDisableQSpecifier()) {
                                    s.replace(i,k,sr.doubleTheQuotes(funcResult));
                                    sr.setDisableQSpecifier(false);
                                } else {
                                    if (sqlInjectionCheck && isNumberResolving(s,i - 1)) {
                                        checkValidResolving(funcResult);

                                    }
                                    s.replace(i,k,funcResult);
                                }
                            }
                        }
                    } catch (RemoveInstructionException rie) {
                        sr.setDisableQSpecifier(false);
                        String msg = rie.getMessage();
                        if (msg != null) {
                            if (msg.equals("LINE")) {
                                return false;
                            } else if (msg.equals("DEFINITION")) {
                                removeDefinition(i,k);
                            }
                        }
                    } catch (EvaluationException ee) {
                        throw new MScriptException("INVALID_MSCRIPT_USAGE",new String[] { line.toString()},ee);
                    }
                }
            }
            ix = i;
            if (ix > line.length()) {
                ix = line.length();
            }
        }
        if (dopos > -1) {
            i = parseFuncAndParms(dopos);
            boolean satisfied,z;
            if (func.equals("doif")) {
                if (ist.peekIgnore()) {
                    ist.push(true,false,DOIF);
                    return false;
                } else {
                    Expression expr = new Expression(params,sr);
                    try {
                        satisfied = expr.evalBool();
                        z = !satisfied;
                    } catch (EvaluationException ex) {
                        throw new MScriptException(ex);
                    }
                    ist.push(z,satisfied,DOIF);
                    return false;
                }
            } else if (func.equals("doelseif")) {
                int instr = ist.peekInstr();
                if (instr != DOIF && instr != DOELSEIF) {
                    throw new MScriptException("MSCRIPT_ERROR_INVALID_INSTRUCTION_SEQUENCE",new String[] { "@doelseif()"},null);
                } else {
                    satisfied = ist.peekSatisfied();
                    ist.pop();
                    if (ist.peekIgnore()) {
                        ist.push(true,false,DOELSEIF);
                        return false;
                    } else {
                        if (satisfied) {
                            ist.push(true,satisfied,DOELSEIF);
                            return false;
                        } else {
                            Expression expr = new Expression(params,sr);
                            try {
                                satisfied = expr.evalBool();
                                z = !satisfied;
                            } catch (EvaluationException ex) {
                                throw new MScriptException(ex);
                            }
                            ist.push(z,satisfied,DOELSEIF);
                            return false;
                        }
                    }
                }
            } else if (func.equals("doelse")) {
                int instr = ist.peekInstr();
                if (instr != DOIF && instr != DOELSEIF) {
                    throw new MScriptException("MSCRIPT_ERROR_INVALID_INSTRUCTION_SEQUENCE",new String[] { "@doelse()"},null);
                } else {
                    satisfied = ist.peekSatisfied();
                    ist.pop();
                    if (ist.peekIgnore()) {
                        ist.push(true,false,DOELSE);
                        return false;
                    } else {
                        ist.push(satisfied,satisfied,DOELSE);
                        return false;
                    }
                }
            } else if (func.equals("doend")) {
                int instr = ist.peekInstr();
                if (instr != DOIF && instr != DOELSEIF && instr != DOELSE) {
                    throw new MScriptException("MSCRIPT_ERROR_INVALID_INSTRUCTION_SEQUENCE",new String[] { "@doend()"},null);
                } else {
                    ist.pop();
                    return false;
                }
            }
        }
        return true;
    }

    private void removeDefinition(int spos, int epos) {
        int i;
        for (i = spos; i > -1; i--) {
            if (line.charAt(i) == ' ') {
                break;
            }
        }
        if (i == -1) {
            i++;
        }
        int j;
        for (j = epos; j < line.length(); j++) {
            if (line.charAt(j) == ' ') {
                break;
            }
        }
        line.delete(i,j);
    }

    public static boolean hasFunctions(String str) {
        if (str == null || str.length() == 0) {
            return false;
        } else {
            return (str.indexOf('@') > -1);
        }
    }

    public static void main(String[] args) throws Exception {
        String s = "";
        String x = "";
        System.out.println((s.regionMatches(0,x,x.length() - 2,2) + ""));
    }
}
