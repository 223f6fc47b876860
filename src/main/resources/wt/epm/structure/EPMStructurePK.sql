CREATE SCHEMA IF NOT EXISTS epmstructurepk;

CREATE OR REPLACE FUNCTION epmstructurepk.navigate(linktable varchar, idcolumn varchar, fromcolumn varchar, rolecolumns varchar[], ids varchar[], columns varchar[], ops varchar[], vals varchar[])
RETURNS varchar[] LANGUAGE plpgsql STABLE AS $body$
DECLARE
    sql text;
    result varchar[];
BEGIN
    IF to_regclass(quote_ident(linktable)) IS NULL THEN
        RETURN '{}';
    END IF;
    sql := format('SELECT array_agg(v ORDER BY n, k) FROM (SELECT l.%I AS n, t.k, t.v FROM %I l CROSS JOIN LATERAL (VALUES (0, l.%I::text), (1, l.%I::text), (2, l.%I::text), (3, l.%I::text), (4, l.%I::text)) AS t(k, v) WHERE l.%I::text = ANY($1)',
        idcolumn, linktable, idcolumn, rolecolumns[1], rolecolumns[2], rolecolumns[3], rolecolumns[4], fromcolumn);
    FOR i IN 1 .. coalesce(array_length(columns, 1), 0) LOOP
        IF ops[i] ~ '^(=|<>|!=|<=|>=|<|>)$' THEN
            sql := sql || format(' AND l.%I::text %s ($2)[%s]', columns[i], ops[i], i);
        ELSIF ops[i] ~ '^(=|<>|!=|<=|>=|<|>) ?-?[0-9]+$' THEN
            sql := sql || format(' AND l.%I::int ', columns[i]) || ops[i];
        ELSE
            RAISE EXCEPTION 'Unsupported condition %', ops[i];
        END IF;
    END LOOP;
    sql := sql || ') r';
    EXECUTE sql INTO result USING ids, vals;
    RETURN coalesce(result, '{}');
END
$body$;

CREATE OR REPLACE FUNCTION epmstructurepk.navigatetomaster(linktable varchar, idcolumn varchar, fromcolumn varchar, rolecolumns varchar[], ids varchar[], columns varchar[], ops varchar[], vals varchar[], iterationtable varchar, iterationkey varchar, masterclass varchar, masterid varchar)
RETURNS varchar[] LANGUAGE plpgsql STABLE AS $body$
DECLARE
    rows varchar[];
    result varchar[] := '{}';
    keycolumn varchar;
    mclass varchar;
    mid varchar;
BEGIN
    rows := epmstructurepk.navigate(linktable, idcolumn, fromcolumn, rolecolumns, ids, columns, ops, vals);
    IF to_regclass(quote_ident(iterationtable)) IS NULL THEN
        RETURN result;
    END IF;
    FOR i IN 0 .. coalesce(array_length(rows, 1), 0) / 5 - 1 LOOP
        EXECUTE format('SELECT %I::text, %I::text FROM %I WHERE %I::text = $1 LIMIT 1', masterclass, masterid, iterationtable, iterationkey)
            INTO mclass, mid USING rows[i * 5 + 3 + (CASE WHEN rolecolumns[5] = 'B' THEN 2 ELSE 0 END)];
        IF mid IS NOT NULL THEN
            result := result || rows[i * 5 + 1 : i * 5 + 5] || mclass || mid;
        END IF;
    END LOOP;
    RETURN result;
END
$body$;
