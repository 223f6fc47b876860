CREATE SCHEMA IF NOT EXISTS epmquerypk;

CREATE OR REPLACE FUNCTION epmquerypk.findobjectids(tablename varchar, idcolumn varchar, keycolumn varchar, ids varchar[], columns varchar[], ops varchar[], vals varchar[])
RETURNS bigint[] LANGUAGE plpgsql STABLE AS $body$
DECLARE
    sql text;
    result bigint[];
BEGIN
    IF to_regclass(quote_ident(tablename)) IS NULL THEN
        RETURN '{}';
    END IF;
    sql := format('SELECT array_agg(%I) FROM %I WHERE %I::text = ANY($1)', idcolumn, tablename, keycolumn);
    FOR i IN 1 .. coalesce(array_length(columns, 1), 0) LOOP
        IF ops[i] ~ '^(=|<>|!=|<=|>=|<|>) ?-?[0-9]+$' THEN
            sql := sql || format(' AND %I::int ', columns[i]) || ops[i];
        ELSIF ops[i] ~ '^(=|<>|!=|<=|>=|<|>)$' THEN
            sql := sql || format(' AND %I::text %s ($2)[%s]', columns[i], ops[i], i);
        ELSE
            RAISE EXCEPTION 'Unsupported condition %', ops[i];
        END IF;
    END LOOP;
    EXECUTE sql INTO result USING ids, vals;
    RETURN coalesce(result, '{}');
END
$body$;
