package wt.workflow.externalize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.lang.model.SourceVersion;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfTransition;

public class StandardWfExternalizeService extends StandardManager implements WfExternalizeService, Serializable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardWfExternalizeService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static final String NO_EXPRESSIONS = "NO_EXPRESSIONS";
    static final String NO_MODIFICATION = "NO_MODIFICATION";
    static final String SUCCESS = "SUCCESS";
    static final String SOME_MODIFICATION = "SOME_MODIFICATION";
    static final String COMPILATION_FAILED = "_COMPILATION_FAILED";
    static final String FAILURE = "FAILURE";

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWfExternalizeService newStandardWfExternalizeService() throws WTException {
        StandardWfExternalizeService instance = new StandardWfExternalizeService();
        instance.initialize();
        return instance;
    }

    public boolean validatePreconditionsForExtern(WfProcessTemplate template, String packageName, boolean allIterations) throws WTException {
        boolean any = false;
        for (WfProcessTemplate iteration : iterations(template, allIterations)) {
            Map<String, String> expressions = expressions(iteration);
            if (expressions.isEmpty())
                continue;
            any = true;
            if (!source(packageName, iteration, expressions).equals(read(sourceFile(packageName, iteration))))
                return false;
        }
        return any;
    }

    public HashMap<String, String> executeExtern(WfProcessTemplate template, boolean latestIteration, boolean allIterations, String packageName)
            throws WTException {
        HashMap<String, String> status = new HashMap<String, String>();
        for (WfProcessTemplate iteration : iterations(template, allIterations)) {
            String key = "WFExtExp_" + PersistenceHelper.getObjectIdentifier(iteration).getId();
            try {
                status.put(key, externalize(iteration, packageName));
            }
            catch (WTException | IOException | RuntimeException e) {
                logger.error("Externalizing " + key + " failed", e);
                log(key + ": " + e);
                status.put(key, FAILURE);
            }
        }
        return status;
    }

    private String externalize(WfProcessTemplate iteration, String packageName) throws WTException, IOException {
        Map<String, String> expressions = expressions(iteration);
        if (expressions.isEmpty())
            return NO_EXPRESSIONS;
        for (String part : packageName.split("\\.", -1))
            if (!SourceVersion.isIdentifier(part) || SourceVersion.isKeyword(part))
                throw new WTException("Invalid package name: " + packageName);
        String source = source(packageName, iteration, expressions);
        File file = sourceFile(packageName, iteration);
        String previous = read(file);
        if (source.equals(previous))
            return NO_MODIFICATION;
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        String status = (previous == null) ? SUCCESS : SOME_MODIFICATION;
        return compile(file) ? status : status + COMPILATION_FAILED;
    }

    private static List<WfProcessTemplate> iterations(WfProcessTemplate template, boolean allIterations) throws WTException {
        List<WfProcessTemplate> iterations = new ArrayList<WfProcessTemplate>();
        if (!allIterations) {
            iterations.add(template);
            return iterations;
        }
        QuerySpec spec = new QuerySpec(WfProcessTemplate.class);
        spec.appendWhere(new SearchCondition(WfProcessTemplate.class, "masterReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(template.getMaster()).getId())), new int[] { 0 });
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
            iterations.add((WfProcessTemplate) result.nextElement());
        return iterations;
    }

    private static Map<String, String> expressions(WfProcessTemplate iteration) throws WTException {
        List<WfTemplateObject> objects = new ArrayList<WfTemplateObject>();
        objects.add(iteration);
        QuerySpec spec = new QuerySpec(WfNodeTemplate.class);
        spec.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(iteration).getId())), new int[] { 0 });
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
            objects.add((WfTemplateObject) result.nextElement());
        Map<String, String> expressions = new TreeMap<String, String>();
        for (WfTemplateObject object : objects)
            for (WfTransition transition : WfTransition.getWfTransitionSet()) {
                String expression = object.getTransitionCondition(transition);
                if (expression != null && expression.trim().length() > 0)
                    expressions.put(transition + "_" + PersistenceHelper.getObjectIdentifier(object).getId(), expression);
            }
        return expressions;
    }

    static String className(WfProcessTemplate iteration) {
        return "WfExpressions" + PersistenceHelper.getObjectIdentifier(iteration).getId();
    }

    private static String source(String packageName, WfProcessTemplate iteration, Map<String, String> expressions) {
        StringBuilder source = new StringBuilder("package ").append(packageName).append(";\n\npublic class ").append(className(iteration)).append(" {\n");
        for (Map.Entry<String, String> expression : expressions.entrySet())
            source.append("\n    public static Object ").append(expression.getKey())
                    .append("(java.util.Map<String, Object> variables) throws Exception {\n        Object result = null;\n")
                    .append(expression.getValue()).append("\n        return result;\n    }\n");
        return source.append("}\n").toString();
    }

    private static File sourceFile(String packageName, WfProcessTemplate iteration) throws WTException {
        return new File(directory("wt.workflow.externalize.sourceDirectory"), packageName.replace('.', File.separatorChar) + File.separator
                + className(iteration) + ".java");
    }

    private static File directory(String property) throws WTException {
        try {
            return new File(WTProperties.getLocalProperties().getProperty(property));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    private static String read(File file) throws WTException {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    private static boolean compile(File file) throws WTException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
            throw new WTException("No Java compiler in this runtime");
        File classes = directory("wt.workflow.externalize.classesDirectory");
        classes.mkdirs();
        StringWriter out = new StringWriter();
        boolean compiled;
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            compiled = compiler.getTask(out, files, null,
                    Arrays.asList("-d", classes.getPath(), "-classpath", System.getProperty("java.class.path")), null,
                    files.getJavaFileObjects(file)).call().booleanValue();
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        log(file + (compiled ? ": compiled" : ": compilation failed\n" + out));
        return compiled;
    }

    private static void log(String message) {
        try {
            File logs = directory("wt.logs.dir");
            logs.mkdirs();
            try (PrintWriter log = new PrintWriter(new FileWriter(new File(logs, "WfExternalization.log"), true))) {
                log.println(new Timestamp(System.currentTimeMillis()) + " " + message);
            }
        }
        catch (WTException | IOException e) {
            logger.error("Cannot write WfExternalization.log", e);
        }
    }
}
