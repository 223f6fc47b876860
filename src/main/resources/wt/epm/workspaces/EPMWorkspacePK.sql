CREATE SCHEMA IF NOT EXISTS epmworkspacepk;

CREATE OR REPLACE FUNCTION epmworkspacepk.copyepmasstoredconfig(sources varchar[], targets varchar[], useoriginal integer)
RETURNS varchar[] LANGUAGE plpgsql AS $body$
DECLARE
    config record;
    member record;
    newid bigint;
    pos integer;
    copied boolean;
    result varchar[] := '{}';
BEGIN
    IF to_regclass('epmasstoredconfig') IS NULL OR to_regclass('epmasstoredmember') IS NULL THEN
        RETURN result;
    END IF;
    FOR config IN SELECT c.* FROM epmasstoredconfig c WHERE c.ida2a2 IN
        (SELECT m.ida3a5 FROM epmasstoredmember m WHERE m.owner = 1 AND m.classnamekeyb5 || ':' || m.ida3b5 = ANY(sources)) ORDER BY c.ida2a2 LOOP
        newid := nextval('id_sequence');
        INSERT INTO epmasstoredconfig SELECT * FROM jsonb_populate_record(NULL::epmasstoredconfig, to_jsonb(config)
            || jsonb_build_object('ida2a2', newid, 'createstampa2', localtimestamp, 'modifystampa2', localtimestamp, 'updatestampa2', localtimestamp, 'updatecounta2', 1));
        FOR member IN SELECT m.* FROM epmasstoredmember m WHERE m.ida3a5 = config.ida2a2 ORDER BY m.ida2a2 LOOP
            pos := array_position(sources, (member.classnamekeyb5 || ':' || member.ida3b5)::varchar);
            copied := pos IS NOT NULL AND (member.owner = 1 OR useoriginal = 0);
            INSERT INTO epmasstoredmember SELECT * FROM jsonb_populate_record(NULL::epmasstoredmember, to_jsonb(member)
                || jsonb_build_object('ida2a2', nextval('id_sequence'), 'ida3a5', newid, 'createstampa2', localtimestamp, 'modifystampa2', localtimestamp,
                    'updatestampa2', localtimestamp, 'updatecounta2', 1,
                    'classnamekeyb5', CASE WHEN copied THEN split_part(targets[pos], ':', 1) ELSE member.classnamekeyb5 END,
                    'ida3b5', CASE WHEN copied THEN split_part(targets[pos], ':', 2)::bigint ELSE member.ida3b5 END,
                    'owner', CASE WHEN pos IS NOT NULL AND member.owner = 1 THEN 1 ELSE 0 END));
        END LOOP;
        result := result || (config.classnamea2a2 || ':' || newid)::varchar;
    END LOOP;
    RETURN result;
END
$body$;
