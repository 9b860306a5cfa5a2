-- preset reference expression
INSERT INTO t_fah_dvf_ref_expr (fid, fnumber, fsrcbilltype, fenable, fstatus, fmasterid, fissystem, fcreatorid, fcreatetime)
VALUES (2360000000000000801, 'RE001', 'ar_invoice', '1', 'C', 2360000000000000801, '1', 1, '2025-12-11 00:00:00');
