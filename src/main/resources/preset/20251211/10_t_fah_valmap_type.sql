-- preset value-map type, owned by the default root org
INSERT INTO t_fah_valmap_type (fid, fnumber, forgid, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000001001, 'VT001', 100000, '1', 1, '2025-12-11 00:00:00');
